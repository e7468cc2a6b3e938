/*
 * Module kinds; a section's "type" must match one of these names exactly.
 */
package com.obvizo.v2.data;

public final class SettingsConstants {

    public enum ModuleType {
        MUSIC,
        LIVE
    }
}
