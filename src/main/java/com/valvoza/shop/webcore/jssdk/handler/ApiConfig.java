package com.valvoza.shop.webcore.jssdk.handler;

import com.valvoza.shop.webcore.core.config.ConfigUtils;

/**
 * Where the shop's API is: the origin of the shop page that ValvoZaWeb loaded, kept in the SDK's
 * settings store.
 */
public class ApiConfig {
    public static final String BASE_URL = "base_url";
    private static final ApiConfig instance = new ApiConfig();

    public static ApiConfig getInstance() {
        return instance;
    }

    public String getBaseUrl() {
        // Read on each call, so it follows the latest loadUrl; empty before the first.
        return ConfigUtils.getString(BASE_URL);
    }
}
