package com.fensaria.fafafa;

import com.fensaria.ArkMainActivity;

/**
 * The app's launcher activity, which the notifications open.
 */
public class SlotsActivity extends ArkMainActivity {
    // Set by the game; WebView_Style0 puts it into cashier links.
    public static String USER_HASH_DATA;
}
