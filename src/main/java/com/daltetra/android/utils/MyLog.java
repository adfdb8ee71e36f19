/*
 * Forwards debug messages to Log.d only while the static isDebug switch is true.
 */
package com.daltetra.android.utils;

import android.util.Log;

public class MyLog {

    // toggle for debugging
    private static boolean isDebug = true;

    public static void d(String tag, String message) {
        if (isDebug) {
            Log.d(tag, message);
        }
    }

}
