/*
 * Static helpers for string checks and an Oreo version test.
 */
package com.obvizo.v2.core.common.utils;

import android.os.Build;

public final class Utils {

    public static boolean isStringValid(String value) {
        // Whitespace-only strings still count as valid.
        return value != null && !value.isEmpty();
    }

    public static boolean hasOreo_API26() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
