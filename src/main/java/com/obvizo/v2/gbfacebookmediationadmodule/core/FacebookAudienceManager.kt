/*
 * Initializes the Audience Network SDK unless it already is, turns on its debugger for sandbox
 * builds, and logs the init result through a new listener instance.
 */
package com.obvizo.v2.gbfacebookmediationadmodule.core

import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkAds
import com.obvizo.v2.GBApplication
import com.obvizo.v2.core.common.utils.GBLog

class FacebookAudienceManager : AudienceNetworkAds.InitListener {

    companion object {
        fun initialize() {
            // Repeated calls do nothing once the SDK reports itself initialized.
            if (!AudienceNetworkAds.isInitialized(GBApplication.getAppContext())) {
                if (GBApplication.isSandboxApp()) {
                    AdSettings.turnOnSDKDebugger(GBApplication.getAppContext())
                }
                AudienceNetworkAds.buildInitSettings(GBApplication.getAppContext())
                    .withInitListener(FacebookAudienceManager())
                    .initialize()
            }
        }
    }

    override fun onInitialized(result: AudienceNetworkAds.InitResult?) {
        // A null result passes a null message to the log.
        GBLog.d(FacebookAudienceManager::class.java.simpleName, result?.message)
    }
}
