/*
 * Holds shared constants for the SDK: request-type names, intent extra keys for the popup, a
 * session-expiry code and version strings. The static block also picks the server base URL and
 * push sender id from the isProduction string.
 */
package com.meltedex.worker;

class Config {
	static final String SET_COOKIE_HEADER="Set-Cookie";
	static final int CODE_SESSION_EXPIRED= 999;
	static final String RTI="init";
	static final String RTP="register_push";
	static final String RTPS="save_score";
	static final String RTR="resume";
	static final double SECURITY_VERSION_IMEI= 0.4;
	static final String EXTRA_WEB_VIEW_URL = "WebViewUrl";
	static final String EXTRA_COOKIES = "cookies";
	static final String EXTRA_POPUP_WIDTH = "popupWidth";
	static final String EXTRA_POPUP_HEIGHT = "popupHeight";
	static final String EXTRA_APPLICATION_ID = "applicationId";
	static final String isLogging = "false";
	static final String isProduction = "true";
	static String WRAPPER_VERSION = "0.3";
	static String SDK_VERSION = "2.03";
	static String BASE_URL;
	static String PUSH_SENDER_ID;

	static{
		try{
			// Loads the AsyncTask class when Config is first initialised. Any failure is
			// swallowed, so a missing class never stops initialisation.
			Class.forName("android.os.AsyncTask");
		}catch(Throwable e){
		}
		
		// isProduction is the constant string "true", so this branch is the one taken.
		if("true".equalsIgnoreCase(isProduction)){
			BASE_URL = "https://sdk.tournament.example";
			PUSH_SENDER_ID = "YOUR_PRODUCTION_GCM_SENDER_ID";
		}else{
			BASE_URL = "http://sdk.qa.tournament.example";
			PUSH_SENDER_ID = "YOUR_QA_GCM_SENDER_ID";
		}
	}
}
