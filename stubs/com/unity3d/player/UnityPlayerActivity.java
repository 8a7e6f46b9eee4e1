/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayerActivity, the Activity that a Unity game's
 * activity extends. The engine is not rebuilt: this only makes the activity current for
 * UnityPlayer when it is created.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
