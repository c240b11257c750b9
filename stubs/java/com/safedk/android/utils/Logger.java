/*
 * Stand-in for the logger of an ad SDK (SafeDK), which is not available here. It holds only the
 * member this library calls and writes the line to the Android log.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
