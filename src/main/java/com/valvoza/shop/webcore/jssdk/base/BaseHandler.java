package com.valvoza.shop.webcore.jssdk.base;

import android.content.Context;

import com.valvoza.shop.webcore.core.bridge.CallBackFunction;
import com.valvoza.shop.webcore.jssdk.AppContextHolder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A native handler the page calls over the bridge by getName(); handle replies through the
 * CallBackFunction with successResult or errorResult.
 */
public abstract class BaseHandler {
    protected Context context;

    public BaseHandler(Context context) {
        this.context = context;
    }

    /**
     * For handlers that need no screen: they run on the application context from init.
     */
    public BaseHandler() {
        // Reads the context when the handler is built, so one built before init keeps null.
        this(AppContextHolder.context);
    }

    public abstract String getName();

    public abstract void handle(String data, CallBackFunction function);

    /**
     * The handler's fields with "code": 0.
     */
    protected String successResult(JSONObject data) {
        return result(data, 0, null);
    }

    /**
     * "code": -1 with the message in "msg".
     */
    protected String errorResult(String msg) {
        return result(new JSONObject(), -1, msg);
    }

    private static String result(JSONObject json, int code, String msg) {
        try {
            json.put("code", code);
            // Putting a null msg removes the key: a success result of {"n":1} reads
            // {"n":1,"code":0}, with no "msg".
            json.put("msg", msg);
        } catch (JSONException e) {
            // a String key with an int or a String value is always accepted
        }
        return json.toString();
    }
}
