package com.fensaria.fafafa;

import android.util.Log;

/***
 * Wrapper around Android Log that can be switched on and off.
 * If true, messages are logged; usually for debug.
 * If false, no message is shown; for the real environment.
 *
 */


public class MyLog {
    private static boolean IS_SHOW_LOG = true;

    public static void setIsShowLog (boolean bShow) {
        IS_SHOW_LOG = bShow;
    }

    public static boolean IsShowLog () {
        return IS_SHOW_LOG;
    }

    /**
     * Log information message
     *
     * @param strLabel
     * @param strMsg
     */
    public static void i(String strLabel, String strMsg) {
        if (IS_SHOW_LOG) {
            Log.i(strLabel, strMsg);
        }
    }

    /**
     * Log error message
     *
     * @param strLabel
     * @param strMsg
     */
    public static void e(String strLabel, String strMsg) {
        if (IS_SHOW_LOG) {
            Log.e(strLabel, strMsg);
        }
    }

    /**
     * Log debugging message
     *
     * @param strLabel
     * @param strMsg
     */
    public static void d(String strLabel, String strMsg) {
        if (IS_SHOW_LOG) {
            Log.d(strLabel, strMsg);
        }
    }

    /**
     * Log verbose message
     *
     * @param strLabel
     * @param strMsg
     */
    public static void v(String strLabel, String strMsg) {
        if (IS_SHOW_LOG) {
            Log.v(strLabel, strMsg);
        }
    }

    /**
     * Log warning message
     *
     * @param strLabel
     * @param strMsg
     */
    public static void w(String strLabel, String strMsg) {
        if (IS_SHOW_LOG) {
            Log.w(strLabel, strMsg);
        }
    }
}
