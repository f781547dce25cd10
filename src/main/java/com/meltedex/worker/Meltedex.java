/*
 * Static facade over one shared SDK instance. init creates the singleton and runs InitTask, which
 * registers the device on a background thread through localInit and keeps the returned
 * TournamentConfig. Once config exists and the key matches, onResume fetches the tournament status
 * on a worker thread and starts a repeating scan of running processes against hackApps; onPause
 * cancels the scan. postScore and postScoreJson check the key, the hack flag and config before
 * handing a ScoreRequest to ScoreSubmitter. showTournamentScreen opens MeltedexActivity, running
 * registration first when config is missing. An expired session clears config and reruns onStart.
 */
package com.meltedex.worker;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * A single point controller for the sdk.
 * 
 */
public class Meltedex {

	/**
	 * volatile lets the double-checked lock in sharedInstance publish a fully built object to
	 * other threads; init also assigns it directly.
	 */
	private static volatile Meltedex instance = null;
	/**
	 * Stays null until localInit registers the device, and is set back to null by clearSession.
	 * Many callers treat null as "not registered".
	 */
	private TournamentConfig config;
	private final String appId;
	private final String secretKey;
	private Activity activity;
	private CallbackHandler callbackHandler;
	/**
	 * imei and udid are looked up once in createRequest and reused for later requests.
	 */
	private String imei;
	private String udid;
	private Timer timer;
	/**
	 * Starts with five package names from the constructor, and localInit adds the server's list.
	 * Each entry is compared exactly against running process names.
	 */
	private Set<String> hackApps;
	/**
	 * Kept as the string "false" or "true" and compared with equalsIgnoreCase. The timer thread
	 * writes it, and postScore and startTimer read it.
	 */
	private String hackDetected = "false";
	
	/**
	 * The arguments of the first call win; a later call with other values gets the existing
	 * instance unchanged.
	 */
	static Meltedex sharedInstance(String appId, String secretKey,
			Activity activity) {
		if (instance != null) {
			return instance;
		}
		synchronized (Meltedex.class) {
			if (instance == null) {
				instance = new Meltedex(appId, secretKey, activity);
			}
		}
		return instance;
	}
	
	static Meltedex getReference(){
		return instance;
	}

	private Meltedex(String appId, String secretKey, Activity activity) {
		this.appId = appId;
		this.secretKey = secretKey;
		this.activity = activity;
		hackApps = new HashSet<String>();
		hackApps.add("cn.mc1.sq");
		hackApps.add("org.sbtools.gamehack");
		hackApps.add("com.cih.game_cih");
		hackApps.add("pl.aqua.gameguardian");
		hackApps.add("de.robv.android.xposed.installer");
	}

	/**
	 * Initialise the SDK with your game detail
	 * 
	 * @param appId
	 *            - appId of the game
	 * @param appSecretKey
	 *            - secret key of the game
	 * @param activity
	 *            - reference of activity
	 * @return true if initialisation successful and false otherwise
	 */
	public static boolean init(String appId, String appSecretKey,
			Activity activity) {

		boolean result = false;
		if (appId == null) {
			Logger.error("appId missing! please check the first value passed in Meltedex.init() method");
		} else if (appSecretKey == null) {
			Logger.error("appSecretKey missing! please check the second value passed in Meltedex.init() method");
		} else if (activity == null) {
			Logger.error("activity missing! please check the third value passed in Meltedex.init() method");
		}else{
			instance = Meltedex.sharedInstance(appId, appSecretKey, activity);
			Logger.info( "Application successfully initialised. Congrats!");
			// The queue is created with the instance before onStart calls
			// sharedInstance(instance).enqueue(null).
			ScoreQueue.sharedInstance(instance);
			// Registers in the background without opening the popup afterwards.
			onStart(false);
			result = true;
		}
		
		return result;
	}
	
	/**
	 * need to call this from any activity's onResume()
	 * 
	 * @param key
	 */
	public static void onResume(String key){
		// Needs a registered config and a key equal to secretKey ignoring case; for example "ABC"
		// matches "abc".
		if(instance==null || instance.config == null || key==null || !key.equalsIgnoreCase(instance.secretKey)){
			return;
		}
		
		// The status request runs off the calling thread.
		new Thread(){
			@Override
			public void run(){
				super.run();
				try{
					ResumeRequest request = (ResumeRequest)instance.createRequest(ResumeRequest.class);
					TournamentStatus status = ResumeClient.resume(request);
					// Stores isLive so that startTimer and postScore can check it later.
					PrefsStore.setTournamentStatus(instance.activity, status.isLive);
					if(instance.callbackHandler!=null){
						instance.callbackHandler.onDataUpdated(status.isLive, status.message);
					}
				}catch(Exception e){
					Logger.debug(e.toString());
				}
			}
		}.start();
		
		// Runs at once on the calling thread, so it reads the live flag stored by an earlier
		// resume, not the one this thread is fetching.
		instance.startTimer();
	}
	
	/**
	 * need to call this from any activity's onPause()
	 * 
	 */
	public static void onPause(){
		if(instance==null ){
			return;
		}
		instance.stopTimer();
	}
	
	/**
	 * The process scan is only scheduled while hackDetected is "false" in any case; a match is
	 * picked up when startTimer runs again.
	 */
	private void startTimer(){
		try{
			// Cancels any earlier timer first, so repeated onResume calls do not stack scans.
			stopTimer();
			if(!PrefsStore.isTournamentLive(activity)){
				return;
			}
			if("false".equalsIgnoreCase(hackDetected)){
				Logger.debug("starting timer");
				timer = new Timer();
				// The scan runs on the Timer's own thread, first after 2000 ms and then every
				// 10000 ms.
				timer.scheduleAtFixedRate(new TimerTask() {
					
					@Override
					public void run() {
						ActivityManager activityManager =(ActivityManager)activity.getSystemService(Activity.ACTIVITY_SERVICE);
				        List<ActivityManager.RunningAppProcessInfo> services=activityManager.getRunningAppProcesses();
				        Logger.debug("no. of processes: "+(services.size()));
				        for(int i=0;i<services.size();i++)
				        {
				            String processName=services.get(i).processName;
				            Logger.debug("process: "+processName);
				            // A match stops this pass, but the timer keeps firing until stopTimer
				            // cancels it.
				            if(hackApps!=null && hackApps.contains(processName)){
				            	hackDetected = "true";
				            	break;
				            }
				        }			
					}
				}, 2 * 1000, 10 * 1000);
			}
			Logger.debug("hackDetected: "+hackDetected);
			// Nothing in this class resets hackDetected to "false". Once a match is seen, every
			// later startTimer skips scheduling and only shows this long toast.
			if("true".equalsIgnoreCase(hackDetected)){
				stopTimer();
				String error= "A malicious app is detected. Close that to play ongoing tournament.";
				showToastLong(error);
				Logger.warn(error);
			}
		}catch(Exception e){
			Logger.debug(e.toString());
		}
	}
	
	/**
	 * The cancelled Timer stays referenced; cancelling it again has no further effect.
	 */
	private void stopTimer(){
		if(timer!=null){
			Logger.debug("stopping timer");
			timer.cancel();
		}
	}

	/**
	 * submit score of player
	 * 
	 * @param key key of app of application
	 * @param score score to be submitted in string format
	 * @return true if score posted and false otherwise
	 */
	
	public static boolean postScore(String key, String score) {
		Logger.debug("score received: "+score);
		boolean result = false;
		// Checks run in this order: null score, no instance, key mismatch, hack flag while the
		// tournament is live, then the config posting flag.
		if(score==null){
			Logger.error("Please check postScore() call. Score parameter passed is null!");
		}else if(instance== null){
			Logger.warn("can't post score as init has not happened successfully by now");
		}else if (key == null || !key.equalsIgnoreCase(instance.secretKey)) {
			Logger.warn("can't post score as key is missing or does not match key received in init call!");
		} else if("true".equalsIgnoreCase(instance.hackDetected) && PrefsStore.isTournamentLive(instance.activity)){
			String error =  "A malicious app is detected. Not posting your score to leaderboard!";
			instance.showToastLong(error);
			Logger.warn(error);
		}else {
			Class<? extends String> scoreClass = score.getClass();
			if(!(score instanceof String)){
				Logger.error("Please check postScore() call. Score parameter passed is of "+scoreClass.getName()+" type. It must be String.");
			}else if(instance.config != null && "false".equalsIgnoreCase(instance.config.getPostScoreEnabled())){
				Logger.debug("not posting score as configuration says is_general_post_score not allowed");
			}else{
				try {
					ScoreRequest request = (ScoreRequest) instance.createRequest(ScoreRequest.class);
					request.score = new String(score);
					ScoreSubmitter.submitScore(request, instance);
					// Set once submitScore returns without throwing.
					result= true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	/**
	 * submit score of player in form of JSON. 
	 * It can be a single or collection of scores specific to your game or any other additional parameters.
	 * 
	 * @param key key of app of application
	 * @param json score to be submitted in Json format
	 * @return true if score posted and false otherwise
	 */
	public static boolean postScoreJson(String key, String json) {
		Logger.debug("json received: "+json);
		boolean result = false;
		try{
			if(json==null){
				Logger.error("Please check postScoreJson() call. Parameter passed is null!");
			}else if (key == null || !key.equalsIgnoreCase(instance.secretKey)) {
				Logger.warn("can't post score as key is missing or does not match key received in init call!");
			} else if("true".equalsIgnoreCase(instance.hackDetected) && PrefsStore.isTournamentLive(instance.activity)){
				String error =  "A malicious app is detected. Not posting your score to leaderboard!";
				instance.showToastLong(error);
				Logger.warn(error);
			} else {
				Class<? extends String> jsonClass = json.getClass();
				if(!(json instanceof String)){
					Logger.error("Please check postScoreJson() call. Parameter passed is of "+jsonClass.getName()+" type. It must be Json.");
				}else if(instance.config != null && "false".equalsIgnoreCase(instance.config.getPostScoreEnabled())){
					Logger.debug("not posting json as configuration says is_general_post_score not allowed");
				}else{
					ScoreRequest request = (ScoreRequest) instance.createRequest(ScoreRequest.class);
					// The JSON text is sent unchanged in the same score field as a plain score.
					request.score = json;
					ScoreSubmitter.submitScore(request, instance);
					result = true;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Call this method to load tournament screen inside a WebView popup.
	 *  
	 */
	public static void showTournamentScreen() {
		Logger.debug("Button clicked");
		if(instance!= null && instance.config != null){
			instance.showPopup(instance.config.getPopupUrl());
		} else if(instance!= null && instance.config == null){
			// With the instance present but not registered, onStart(true) registers first and
			// InitTask opens the popup afterwards.
			onStart(true);
		}else if(instance == null){
			Logger.warn("Please call init(String appId, String appSecretKey, Activity activity) before calling showMeltedexScreen().");
		}
	}

	/**
	 * Start tournament on device.
	 */
	static void onStart(boolean showPopupOnComplete) {
		if (instance == null) {
			Logger.error("Please call init(String appId, String appSecretKey, Activity activity) function");
		} else {
			ScoreQueue.sharedInstance(instance).enqueue(null);
			// localInit runs in doInBackground, then onPostExecute runs on the UI thread.
			new InitTask(showPopupOnComplete).execute(instance);
		}
	}

	/**
	 * Needs config to be non-null.
	 */
	void showPopup(){
		showPopup(config.getPopupUrl());
	}
	
	void showPopup(String url) {
		// When offline, it only shows a short toast and starts no activity.
		if (!DeviceUtils.isConnected(activity)) {
			showToast("Please check internet connection");
		} else {
			// Values are read on the calling thread and captured as finals for the UI-thread
			// runnable.
			final String cookies = config.getCookies();
			final int popupWidth = config.getPopupWidth();
			final int popupHeight = config.getPopupHeight();
			final String popupUrl = url;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						Intent myIntent = new Intent(activity,
								MeltedexActivity.class);
						myIntent.putExtra(Config.EXTRA_WEB_VIEW_URL, popupUrl)
								.putExtra(Config.EXTRA_COOKIES, cookies)
								.putExtra(Config.EXTRA_POPUP_WIDTH, popupWidth)
								.putExtra(Config.EXTRA_POPUP_HEIGHT,
										popupHeight)
								.putExtra(Config.EXTRA_APPLICATION_ID, instance.appId);
						// FLAG_ACTIVITY_SINGLE_TOP: reuse the popup if it is
						// already at the top of the stack
						myIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						activity.startActivity(myIntent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * A synchronous call to the server to register the device
	 * 
	 * @throws Exception
	 */
	protected void localInit() throws Exception {
		Logger.debug("local init called");
		// When a config is already held, no request is sent.
		if (config == null) {
			DeviceRequest request = buildRegistrationRequest();
			config = DeviceRegistrar.registerDevice(request);

			if (config != null) {
				Logger.debug("device registered");
				// Saving "USED" stops later registration requests from being marked as fresh
				// installs.
				PrefsStore.saveInstallState(activity,"USED");
				// The saved tournament id becomes the iv field of later requests built by
				// createRequest.
				PrefsStore.saveTournamentId(instance.activity, config.getId());
				MeltedexGCM.onRegisterGCM(instance.activity, Config.PUSH_SENDER_ID, this);
				if(config.getHackApps()!=null){
					// For example, "a.b,c.d" adds "a.b" and "c.d". Spaces are not trimmed, so "
					// c.d" would never match a process name.
					String[] apps = config.getHackApps().split(",");
					for(String each: apps){
						Logger.debug("adding "+each+" to hackApps list");
						hackApps.add(each);
					}
				}
			} else {
				// InitTask logs this, and config stays null.
				throw new Exception("device not registered. Why?");
			}
		} else {
			Logger.debug("device already registered, so not hitting server again");
		}
	}

	private DeviceRequest buildRegistrationRequest()
			throws InstantiationException, IllegalAccessException, JSONException, PackageManager.NameNotFoundException {
		DeviceRequest request = (DeviceRequest) createRequest(DeviceRequest.class);
		Set<String> emails = DeviceUtils.getAccountEmails(activity);
		// Emails are attached only when at least one account is found.
		if (emails != null && emails.size() > 0) {
			request.emails = emails;
		}
		request.deviceModel = DeviceUtils.getDeviceModel();
		request.deviceMake = DeviceUtils.getManufacturer();
		request.languageCode = DeviceUtils.getLanguage();
		request.appId2 = Config.SDK_VERSION;
		request.networkType = DeviceUtils.getNetworkStatus(activity);
		request.md5 = DeviceUtils.getApkMd5(activity);
		request.bluetooth = DeviceUtils.getBluetoothAddress();
		
		String installState = PrefsStore.getInstallState(activity);
		// freshInstall is "1" only while no install state is saved, that is, before the first
		// successful registration.
		if(installState==null || "".equals(installState)){
			request.freshInstall = "1";
		}
		
		return request;
	}

	/**
	 * Builds any request type reflectively. requestClass needs a public no-argument constructor
	 * and must be a BaseRequest. It fills the shared identity fields.
	 */
	private BaseRequest createRequest(Class<?> requestClass)
			throws InstantiationException, IllegalAccessException, PackageManager.NameNotFoundException {
		Context context = getActivity();
		BaseRequest request = (BaseRequest) requestClass.newInstance();
		request.appId = appId;
		request.secretKey = secretKey;
		request.osVersion = DeviceUtils.getOsVersion();
		if (udid == null) {
			udid = DeviceUtils.getAndroidId(context);
		}
		request.udid = udid;
		if (imei == null) {
			imei = DeviceUtils.imei(context);
		}
		request.imei = imei;
		request.rootStatus = DeviceUtils.getRootStatus(context);
		request.bundleId = context.getPackageName();
		PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		request.bundleVersion = pInfo.versionName;
		request.sdkVersion = Config.SDK_VERSION;
		// Uses the saved tournament id, or DeviceUtils.getIv() before the first registration.
		String iv=PrefsStore.getTournamentId(activity);
		if(iv==null){
			iv=DeviceUtils.getIv();
		}
		request.iv = iv;
		// Null before registration, because config is null.
		request.cookies = getCookies();
		return request;
	}
	
	/**
	 * Does nothing before init; a later call replaces the earlier handler.
	 */
	public static void setCallbackHandler(CallbackHandler callbackHandler){
		if(instance == null){
			return;
		}
		instance.callbackHandler=callbackHandler;
	}

	private static class InitTask extends AsyncTask<Meltedex, Void, Void> {
		private boolean showPopupOnComplete;
		
		public InitTask(boolean showPopupOnComplete) {
			this.showPopupOnComplete = showPopupOnComplete;
		}

		@Override
		protected Void doInBackground(Meltedex... params) {
			if (params == null || params.length != 0) {
				Meltedex meltedex = params[0];
				try {
					meltedex.localInit();
				} catch (Exception e) {
					Logger.error(e.toString());
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Starts the status fetch and the scan after registration. If config is still null,
			// onResume returns at once.
			Meltedex.onResume(instance.secretKey);
			if(showPopupOnComplete){
				if(instance.config != null){
					instance.showPopup(instance.config.getPopupUrl());
				} else if (DeviceUtils.isConnected(instance.activity)){
					instance.showToast("Server connection problem, please try again later.");
				} else {
					instance.showToast("Please check your internet connection.");
				}
			}
		}

	}

	private static class PushAsync extends AsyncTask<PushRequest, Void, Void> {
		@Override
		protected Void doInBackground(PushRequest... params) {
			if (params == null || params.length != 0) {
				PushRequest request = params[0];
				try {
					PushRegistrar.registerPush(request);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}
	}

	/**
	 * Builds the request on the calling thread and sends it through PushAsync. A true result means
	 * the send was started.
	 */
	boolean postPushNotificationToken(String t) {
		boolean result = false;
		if (t == null) {
			Logger.error("token is null");
		} else {
			Class<? extends String> tokenClass = t.getClass();
			if (!(t instanceof String)) {
				Logger.error("token passed is of " + tokenClass.getName()
						+ " type. It must be of String type.");
			} else {
				try {
					PushRequest request = (PushRequest) instance
							.createRequest(PushRequest.class);
					request.pushToken = t;
					new PushAsync().execute(request);
					result = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	void showBestScorePopup() {
		String popupUrl=null;
		// For example, "/board" becomes "/board?is_best_score=true", and "/board?a=1" becomes
		// "/board?a=1&is_best_score=true".
		if(config.getPopupUrl().contains("?")){
			popupUrl = config.getPopupUrl()+"&is_best_score=true";
		}else{
			popupUrl = config.getPopupUrl()+"?is_best_score=true";
		}
		showPopup(popupUrl);
	}

	static void handleSessionExpired() {
		// Clears config, then starts a new registration without opening the popup.
		instance.clearSession();
		onStart(false);
	}
	
	void clearSession(){
		Logger.debug("session expired");
		// Until registration runs again, onResume returns early and the popup path starts a new
		// registration.
		instance.config = null;
	}
	
	private void showToast(final String m) {
		// Uses the shared instance's activity and posts the toast to the UI thread, so timer and
		// worker threads can call it.
		if (instance == null || instance.activity == null) {
			return;
		}
		instance.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(instance.activity, m, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	private void showToastLong(final String m) {
		if (instance == null || instance.activity == null) {
			return;
		}
		instance.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(instance.activity, m, Toast.LENGTH_LONG).show();
			}
		});
	}

	String getTournamentId(){
		// Like getCookies, this returns null before registration.
		return config!=null? config.getId() : null;
	}
	
	String getSecretKey(){
		return secretKey;
	}
	
	String getCookies(){
		return config!=null? config.getCookies() : null;
	}
	
	Context getActivity(){
		return activity;
	}
	
}
