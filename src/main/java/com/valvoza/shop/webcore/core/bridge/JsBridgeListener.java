package com.valvoza.shop.webcore.core.bridge;

/**
 * Receives the page events: 1 share, 2 login, 4 title, 5 login synced.
 */
public interface JsBridgeListener {
    /**
     * Data is the page call's data, the title, or the cookie name.
     */
    void onJsInteract(int eventId, JsCallbackResponse response);
}
