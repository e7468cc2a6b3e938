/*
 * Adjusts the flags used to create a PendingIntent.
 */
package com.obvizo.v2.core.common.utils;

import android.app.PendingIntent;
import android.os.Build;

public final class IntentUtils {

    /** Adds FLAG_IMMUTABLE where the platform has it: API 31+ refuses a PendingIntent without a mutability flag. */
    public static int getPendingIntentFlags(int flags) {
        // FLAG_IMMUTABLE exists from API 23 (M); for example, FLAG_UPDATE_CURRENT gains it there
        // and passes unchanged below.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
    }
}
