/*
 * Funnels the app's debug logging through one static helper.
 */
package com.obvizo.v2.core.common.utils;

import android.util.Log;

public final class GBLog {

    /** Logs a debug line; a null message is logged as "null", since Log refuses null. */
    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }
}
