// Stand-in for the Audience Network SDK, an ad service that no registry here serves: only the members
// that the app calls. It loads no ads; initialize() records the application context it ran for and
// reports what it did to the listener.
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {

    private static Context sInitializedContext;

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public interface InitResult {
        String getMessage();
    }

    public static boolean isInitialized(Context context) {
        return context != null && context == sInitializedContext;
    }

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder(context);
    }

    public static final class InitSettingsBuilder {
        private final Context mContext;
        private InitListener mListener;

        InitSettingsBuilder(Context context) {
            mContext = context;
        }

        public InitSettingsBuilder withInitListener(InitListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Calls the listener at once on the caller's thread, whereas the SDK initializes in the
         * background and reports later.
         */
        public void initialize() {
            sInitializedContext = mContext;
            String message = "Audience Network initialized for " + mContext.getPackageName()
                    + (AdSettings.sDebuggerContext == mContext ? ", SDK debugger on" : "");
            if (mListener != null) {
                mListener.onInitialized(() -> message);
            }
        }
    }
}
