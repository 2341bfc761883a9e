// Stand-in for the uni-app runtime (the host that loads this plug-in), which no registry serves:
// written from XEShopModule's use only.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

/**
 * Base of a module the host loads; the host sets mUniSDKInstance before it calls any method.
 */
public abstract class UniModule {
    public Instance mUniSDKInstance;

    /**
     * The host's page instance; it only lends its context (an Activity) to the module.
     */
    public static class Instance {
        private final Context context;

        public Instance(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }
    }
}
