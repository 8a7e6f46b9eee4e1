package com.fensaria.fafafa;

import android.os.Bundle;

import com.fensaria.ArkMainActivity;
import com.unity3d.player.UnityPlayer;

/**
 * The app's launcher activity, which the notifications open. It hands the GCM registration id on
 * to the game.
 */
public class SlotsActivity extends ArkMainActivity implements ISlotsNotify {
    // Set by the game; WebView_Style0 puts it into cashier links.
    public static String USER_HASH_DATA;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GCMIntentService.setNotify(this);
    }

    @Override
    public void notifyGCMRegID(String regId) {
        UnityPlayer.UnitySendMessage("ArkObject", "notifyGCMRegID", regId);
    }
}
