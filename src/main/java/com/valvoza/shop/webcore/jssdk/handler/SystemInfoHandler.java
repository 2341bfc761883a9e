/*
 * Answers the bridge call "getSystemInfo" with the device brand and model read from
 * android.os.Build, ignoring the incoming data.
 */
package com.valvoza.shop.webcore.jssdk.handler;

import android.os.Build;

import com.valvoza.shop.webcore.core.bridge.CallBackFunction;
import com.valvoza.shop.webcore.jssdk.base.BaseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemInfoHandler extends BaseHandler {

    // 获取系统信息（brand：设备品牌，model：设备型号）
    @Override
    public String getName() {
        return "getSystemInfo";
    }

    @Override
    public void handle(String data, CallBackFunction function) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "获取系统信息");
            // BRAND and MODEL are static fields, so no Context or permission is needed to read
            // them.
            jsonObject.put("brand", Build.BRAND);
            jsonObject.put("model", Build.MODEL);
            function.onCallBack(successResult(jsonObject));
        } catch (JSONException e) {
            // Only JSONException from put() reaches this branch; its message becomes the error
            // result.
            function.onCallBack(errorResult(e.getMessage()));
        }
    }
}
