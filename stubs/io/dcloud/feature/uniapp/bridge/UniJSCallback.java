// Stand-in for the uni-app runtime (the host that loads this plug-in), which no registry serves:
// written from XEShopModule's use only.
package io.dcloud.feature.uniapp.bridge;

/**
 * The JavaScript callback the host hands to a module method.
 */
public interface UniJSCallback {
    /**
     * Delivers data to the JavaScript side and keeps the callback usable for later calls.
     */
    void invokeAndKeepAlive(Object data);
}
