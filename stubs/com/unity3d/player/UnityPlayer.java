// Stand-in for Unity's UnityPlayer (the engine is not rebuilt): it logs each message sent to the game.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Only logs; the real call delivers the message to the named game object.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
