/*
 * Answers the bridge call named "closeWindow" by finishing the hosting Activity, if the context is
 * one, and then always reporting success with an action label.
 */
package com.valvoza.shop.webcore.jssdk.handler;

import android.app.Activity;
import android.content.Context;

import com.valvoza.shop.webcore.core.bridge.CallBackFunction;
import com.valvoza.shop.webcore.jssdk.base.BaseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class CloseWindowHandler extends BaseHandler {


    public CloseWindowHandler(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return "closeWindow";
    }

    @Override
    public void handle(String data, CallBackFunction function) {
        try {
            // 关闭当前窗口
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "关闭当前网页窗口");
            // finish() returns at once and the Activity closes later, so this callback still runs
            // after the close request.
            function.onCallBack(successResult(jsonObject));
        } catch (JSONException e) {
            function.onCallBack(errorResult(e.getMessage()));
        }
    }
}
