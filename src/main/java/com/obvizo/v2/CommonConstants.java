/*
 * Holds the custom URI scheme that deep links begin with.
 */
package com.obvizo.v2;

public final class CommonConstants {

    public static final String DEEP_LINKING_CUSTOM_SCHEME = "obvizo://";
}
