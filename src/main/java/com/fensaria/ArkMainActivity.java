package com.fensaria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity. Plug-ins reach it through mContext and mActivity, and get the results of
 * the activities they start through the callback registered last.
 */
public class ArkMainActivity extends UnityPlayerActivity {
    public static Context mContext;
    public static Activity mActivity;
    private static cbEvent onActivityResultCallBack;

    public interface cbEvent {
        void cbEvent(int requestCode, int resultCode, Intent data);
    }

    public static void registerOnActivityResultCallBack(cbEvent callBack) {
        onActivityResultCallBack = callBack;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mActivity = this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (onActivityResultCallBack != null) {
            onActivityResultCallBack.cbEvent(requestCode, resultCode, data);
        }
    }
}
