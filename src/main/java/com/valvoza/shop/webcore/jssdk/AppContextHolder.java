package com.valvoza.shop.webcore.jssdk;

import android.content.Context;

/**
 * The application context that ValvoZaWeb.init keeps for the handlers that have no context of
 * their own.
 */
public class AppContextHolder {
    /**
     * Null until ValvoZaWeb.init; after that always an application context.
     */
    public static Context context;
}
