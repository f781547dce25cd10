/*
 * Singleton bridge between Unity and Meltedex. instance() builds the one object and captures
 * UnityPlayer.currentActivity, and every method then queues its Meltedex call on that Activity's
 * UI thread. init also registers a callback that reports the tournament status back to Unity
 * through UnitySendMessage. The Activity is set only inside instance(), so methods called on an
 * object created any other way meet a null Activity.
 */
package com.meltedex.unity;

import android.app.Activity;
import android.util.Log;

import com.meltedex.worker.Meltedex;
import com.meltedex.worker.CallbackHandler;
import com.unity3d.player.UnityPlayer;

class MeltedexUnityPlugin {

    private static MeltedexUnityPlugin instance = null;
    private static final String LOG_TAG = "MeltedexUnityPlugin";
    boolean isTournament = false;

    /**
     * Only the first call reads UnityPlayer.currentActivity, so later calls keep returning the
     * object bound to that first Activity.
     */
    static Object instance() {
        if( instance == null ) {
            instance = new MeltedexUnityPlugin();
            currentUnityActivity = UnityPlayer.currentActivity;
        }
        return instance;
    }

    private static Activity currentUnityActivity;

    /**
     * Exceptions from the Unity call are caught and logged together with the target object, method
     * and payload, so a failed send does not propagate out of the Meltedex callback.
     */
    void UnitySendMessage( String go, String m, String p ) {
        try {
            UnityPlayer.UnitySendMessage( go , m , p );
        } catch (Exception e) {
            Log.i(LOG_TAG, "UnitySendMessage error: " + e.getMessage());
            Log.i(LOG_TAG, "UnitySendMessage: " + go + ", " + m + ", " + p);
        }
    }

    void init(final String appKey, final String secretKey) {
        currentUnityActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // The callback handler is set in the same UI-thread task, right after init, so
                // both take effect together.
                Meltedex.init(appKey, secretKey, currentUnityActivity);
                Meltedex.setCallbackHandler(new CallbackHandler() {

                    @Override
                    public void onDataUpdated(boolean isTournamentOn,
                            String str) {
                        Log.d(LOG_TAG, "tournament status " + isTournamentOn);

                        // Sends "true" or "false" to the OnTournamentInfoFetched method of the
                        // MeltedexManager object; the str argument is not forwarded.
                        UnitySendMessage("MeltedexManager", "OnTournamentInfoFetched",String.valueOf(isTournamentOn));
                    }
                });
            }

        });
    }

    /**
     * The score is logged before it is forwarded, so the log shows it even if postScore fails.
     */
    void postScore(final String key, final String score) {
        currentUnityActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Log.d(LOG_TAG, "Score posted " + score);
                Meltedex.postScore(key, score);
            }

        });

    }

    void postScoreJson(final String key, final String json) {
        currentUnityActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Log.d(LOG_TAG, "JSON Score posted " + json);
                Meltedex.postScoreJson(key, json);
            }

        });

    }

    void showTournamentScreen() {

        currentUnityActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Log.d(LOG_TAG, "Show Tournament Screen Called");
                Meltedex.showTournamentScreen();
            }
        });

    }

    /**
     * The key is passed straight to Meltedex.onResume.
     */
    void onResume(final String key) {
        currentUnityActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
               Meltedex.onResume(key);
            }
        });

    }

    void onPause() {
        currentUnityActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
               Meltedex.onPause();
            }

        });

    }


    /**
     * onDestroy, onStart and onStop each queue an empty task, so they only post work to the UI
     * thread and change no state.
     */
    void onDestroy() {
        currentUnityActivity.runOnUiThread(new Runnable() {


            @Override
            public void run() {

            }

        });
    }

    void onStart() {
        currentUnityActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
            }
        });
    }


    void onStop() {
        currentUnityActivity.runOnUiThread(new Runnable() {


            @Override
            public void run() {

            }
        });
    }

}
