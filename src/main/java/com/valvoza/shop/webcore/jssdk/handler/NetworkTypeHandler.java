/*
 * Answers the bridge call "getNetworkType" with a success result holding an action label and the
 * text form of whatever NetworkUtils reports as the current network type.
 */
package com.valvoza.shop.webcore.jssdk.handler;

import com.valvoza.shop.webcore.core.bridge.CallBackFunction;
import com.valvoza.shop.webcore.jssdk.base.BaseHandler;
import com.valvoza.shop.webcore.jssdk.util.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkTypeHandler extends BaseHandler {

    @Override
    public String getName() {
        return "getNetworkType";
    }

    @Override
    public void handle(String data, CallBackFunction function) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "获取网络类型");
            // toString() is applied to the returned value, so the JSON carries a plain string
            // rather than a nested object.
            jsonObject.put("networkType", NetworkUtils.getNetworkType().toString());
            function.onCallBack(successResult(jsonObject));
        } catch (JSONException e) {
            // Only JSONException is caught here; its message becomes the error result.
            function.onCallBack(errorResult(e.getMessage()));
        }
    }
}
