/*
 * Handles the page's cleanAllVoice call. It clears every stored recording through the shared
 * VoiceManager, shows a toast and replies with an action object. While a recording is in progress
 * it clears nothing and replies with an error instead.
 */
package com.valvoza.shop.webcore.jssdk.voice.handler;

import android.content.Context;

import com.valvoza.shop.webcore.core.bridge.CallBackFunction;
import com.valvoza.shop.webcore.jssdk.base.BaseHandler;
import com.valvoza.shop.webcore.jssdk.util.ToastUtils;
import com.valvoza.shop.webcore.jssdk.voice.VoiceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class CleanAllVoiceHandler extends BaseHandler {

    public CleanAllVoiceHandler(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return "cleanAllVoice";
    }

    @Override
    public void handle(String data, CallBackFunction function) {
        try {
            // When recording, nothing is cleared and the page gets an error.
            if ( VoiceManager.getInstance(context).isRecording() ){
                ToastUtils.show("您正在录音，暂不能清空", context);
                function.onCallBack(errorResult("您正在录音，暂不能清空"));
                return;
            }
            VoiceManager.getInstance(context).clearAll();
            ToastUtils.show("已清空", context);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "清空录音");
            function.onCallBack(successResult(jsonObject));
        } catch (JSONException e) {
            // A failure to build the reply JSON is sent back as an error reply carrying the
            // exception message.
            function.onCallBack(errorResult(e.getMessage()));
        }
    }
}
