/*
 * Checks under Robolectric that starting the app stores its context, that the splash activity and
 * music service come up, and that the ad module starts exactly once, with the SDK debugger only in
 * a debuggable build. The assertions read the lines logged under the FacebookAudienceManager tag.
 */
package com.obvizo.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.MusicService;
import com.obvizo.v2.gbfacebookmediationadmodule.core.FacebookAudienceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** The sandbox build: the debuggable one. */
    public static class SandboxApplication extends GBApplication {
        @Override
        public void onCreate() {
            // The flag is set before super.onCreate, so it is already in place when the ad module
            // starts there.
            getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
            super.onCreate();
        }
    }

    private static List<ShadowLog.LogItem> adLog() {
        return ShadowLog.getLogsForTag("FacebookAudienceManager");
    }

    @Test
    public void appStartsWithSplashScreenServiceAndAdNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(app, GBApplication.getAppContext());
        assertFalse(Robolectric.buildActivity(SplashscreenActivity.class).setup().get().isFinishing());
        assertNotNull(Robolectric.buildService(MusicService.class).create().get().getSessionToken());
        // Startup logs exactly one line under that tag, and this build is not debuggable.
        assertEquals(1, adLog().size());
        assertFalse(adLog().get(0).msg.contains("debugger"));
    }

    @Test
    public void adNetworkStartsOnceAndLogsANullMessage() {
        // A second initialize must log nothing more.
        FacebookAudienceManager.Companion.initialize();
        assertEquals(1, adLog().size());
        // A null result still reaches the log, as the text "null".
        new FacebookAudienceManager().onInitialized(null);
        assertEquals("null", adLog().get(1).msg);
    }

    @Test
    @Config(application = SandboxApplication.class)
    public void sandboxBuildTurnsTheDebuggerOn() {
        // The first logged entry comes from the debuggable startup.
        assertTrue(adLog().get(0).msg.contains("SDK debugger on"));
    }
}
