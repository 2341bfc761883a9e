package com.valvoza.shop.webcore.core.bridge;

/**
 * The data that came with a page event.
 */
public class JsCallbackResponse {
    private final String responseData;

    public JsCallbackResponse(String responseData) {
        this.responseData = responseData;
    }

    /**
     * The text exactly as the event sent it, never parsed.
     */
    public String getResponseData() {
        return responseData;
    }
}
