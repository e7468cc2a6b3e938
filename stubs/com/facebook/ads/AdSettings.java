// Stand-in for the Audience Network SDK, an ad service that no registry here serves: only the member
// that the app calls.
package com.facebook.ads;

import android.content.Context;

public final class AdSettings {

    /** The context the SDK debugger was turned on for. */
    static Context sDebuggerContext;

    /**
     * Unlike the SDK, this only records the context.
     */
    public static void turnOnSDKDebugger(Context context) {
        sDebuggerContext = context;
    }
}
