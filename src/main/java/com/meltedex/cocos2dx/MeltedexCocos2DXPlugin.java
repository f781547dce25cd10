/*
 * Static bridge that keeps the Activity handed to onCreate and forwards lifecycle, setup, score
 * and tournament-screen calls to Meltedex, each posted onto that Activity's UI thread with
 * runOnUiThread. onCreate must run first: every forwarding method dereferences the stored Activity
 * and throws NullPointerException while it is null. onStart, onStop and onDestroy do nothing.
 */
package com.meltedex.cocos2dx;

import android.app.Activity;

import com.meltedex.worker.Meltedex;

public class MeltedexCocos2DXPlugin {
	/**
	 * Written only by onCreate and shared by every forwarding method.
	 */
	private static Activity s_activity;

	public static void onCreate(Activity activity) {
		s_activity = activity;
	}

	public static void onStart() {

	}

	public static void onResume(final String key) {
		s_activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Meltedex.onResume(key);
            }
        });

	}

	public static void onPause() {
		s_activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Meltedex.onPause();
            }
        });

	}

	public static void onStop() {

	}

	public static void onDestroy() {

	}

	static void initializeMeltedexJNI(final String appID,final String secret) {

	     // s_activity is read again inside run, so Meltedex gets whichever Activity is stored when
	     // the task executes.
	     s_activity.runOnUiThread(new Runnable() {
	            public void run() {
	            	 Meltedex.init(appID, secret, s_activity);
	            }
	        });

	}

	/**
	 * key and score pass through unchanged as strings.
	 */
	static void postScoreOnMeltedexTournamnetJNI(final String key,final String score) {

	     s_activity.runOnUiThread(new Runnable() {
	            public void run() {
	            	  Meltedex.postScore(key, score);
	            }
	        });

	}

	static void postScoreJsonOnMeltedexTournamnetJNI(final String key,final String jsonScore) {

	     s_activity.runOnUiThread(new Runnable() {
	            public void run() {
	            	   Meltedex.postScoreJson(key, jsonScore);
	            }
	        });

	}
	
	public static void tournamentButtonPressed() {
        s_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                 Meltedex.showTournamentScreen();
            }
        });
    }
}
