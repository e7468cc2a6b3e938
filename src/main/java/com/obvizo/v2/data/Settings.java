/*
 * Answers per-section questions from the bundled JSON. Each lookup reopens and reparses the whole
 * resource, so nothing is cached.
 */
package com.obvizo.v2.data;

import com.obvizo.v2.GBApplication;
import com.obvizo.v2.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Scanner;

/** Reads the app's settings, shipped as res/raw/gbsettings.json: gbsettings → sections → section id. */
public final class Settings {

    public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId) {
        // An absent type gives null; a name not in ModuleType makes valueOf throw
        // IllegalArgumentException.
        String type = section(sectionId).optString("type", null);
        return type == null ? null : SettingsConstants.ModuleType.valueOf(type);
    }

    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
        // A missing key reads as false.
        return section(sectionId).optBoolean("disablenotificationplayer");
    }

    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
        return section(sectionId).optBoolean("livenobufferwhenstopped");
    }

    /** The section's settings; empty for a null or unknown id. */
    private static JSONObject section(String sectionId) {
        // The \A delimiter matches only at the start of input, so next() returns the whole file;
        // an empty file makes it throw NoSuchElementException.
        try (Scanner scanner = new Scanner(GBApplication.getAppContext().getResources()
                .openRawResource(R.raw.gbsettings), "UTF-8").useDelimiter("\\A")) {
            // A missing gbsettings or sections object throws JSONException, which is rethrown
            // below as IllegalStateException.
            JSONObject section = new JSONObject(scanner.next()).getJSONObject("gbsettings")
                    .getJSONObject("sections").optJSONObject(sectionId);
            return section == null ? new JSONObject() : section;
        } catch (JSONException e) {
            throw new IllegalStateException("res/raw/gbsettings.json is not valid", e);
        }
    }
}
