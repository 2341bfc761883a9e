package com.valvoza.shop.webcore.core.bridge;

/**
 * Carries one reply back across the bridge.
 */
public interface CallBackFunction {
    /**
     * data is the reply text, or the page function's JSON result.
     */
    void onCallBack(String data);
}
