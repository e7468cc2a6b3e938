/*
 * Application subclass that keeps itself as a static context for code without one, then starts the
 * ad audience module.
 */
package com.obvizo.v2;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.obvizo.v2.gbfacebookmediationadmodule.core.FacebookAudienceManager;

public class GBApplication extends Application {

    /**
     * Null until onCreate runs, so getAppContext and isSandboxApp must not be used earlier.
     */
    private static Context sAppContext;

    public static Context getAppContext() {
        return sAppContext;
    }

    /** The sandbox build is the debuggable one. */
    public static boolean isSandboxApp() {
        return (sAppContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = this;
        FacebookAudienceManager.Companion.initialize();
    }
}
