package com.valvoza.shop.webcore.core.cookie;

import android.webkit.CookieManager;

import com.valvoza.shop.webcore.jssdk.handler.ApiConfig;

/**
 * The cookie of the loaded shop page, which carries the synced login.
 */
public class CookieHelper {
    private static final CookieHelper instance = new CookieHelper();

    public static CookieHelper getInstance() {
        return instance;
    }

    /**
     * The page's cookie header, empty when it has none.
     */
    public String getCookie() {
        // Looked up by the origin loadUrl stored, so it holds only that origin's cookies.
        String cookie = CookieManager.getInstance().getCookie(ApiConfig.getInstance().getBaseUrl());
        return cookie == null ? "" : cookie;
    }
}
