/*
 * Handles the page's stopVoice call by stopping VoiceManager playback, if any, and replying with
 * an action object. While a recording is active, the call returns at once with no stop and no
 * reply. When nothing is playing, the success reply is still sent.
 */
package com.valvoza.shop.webcore.jssdk.voice.handler;

import android.content.Context;

import com.valvoza.shop.webcore.core.bridge.CallBackFunction;
import com.valvoza.shop.webcore.jssdk.base.BaseHandler;
import com.valvoza.shop.webcore.jssdk.voice.VoiceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class StopVoiceHandler extends BaseHandler {

    public StopVoiceHandler(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return "stopVoice";
    }

    @Override
    public void handle(String data, CallBackFunction function) {
        try {
            if ( VoiceManager.getInstance(context).isRecording() ){
                return;
            }
            stopPlayingIfAny();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "停止播放");
            function.onCallBack(successResult(jsonObject));
        } catch (JSONException e) {
            function.onCallBack(errorResult(e.getMessage()));
        }
    }

    private void stopPlayingIfAny() {
        if (VoiceManager.getInstance(context).isPlaying()) {
            VoiceManager.getInstance(context).stopPlaying();
        }
    }
}
