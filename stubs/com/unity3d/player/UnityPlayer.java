/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer. Unity, the host engine that loads this
 * plug-in, is not rebuilt here: this keeps the activity the game runs in and writes each message
 * meant for the game to the Android log (tag "Unity"), so that a run can read what reached it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
