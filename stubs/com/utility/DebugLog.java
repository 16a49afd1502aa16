/*
 * Stand-in for the outside com.utility library, which can't be had here: only the member that the
 * widgets call, writing to android.util.Log.
 */
package com.utility;

import android.util.Log;

public class DebugLog {
    private static final String TAG = "DebugLog";

    public static void loge(String message) {
        Log.e(TAG, message);
    }
}
