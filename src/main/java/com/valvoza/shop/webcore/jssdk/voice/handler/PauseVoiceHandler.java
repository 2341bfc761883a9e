/*
 * Handles the page's pauseVoice call by pausing VoiceManager playback, if any is running, and
 * replying with an action object. While a recording is active, the call returns at once with no
 * pause and no reply. When nothing is playing, the success reply is still sent.
 */
package com.valvoza.shop.webcore.jssdk.voice.handler;

import android.content.Context;

import com.valvoza.shop.webcore.core.bridge.CallBackFunction;
import com.valvoza.shop.webcore.jssdk.base.BaseHandler;
import com.valvoza.shop.webcore.jssdk.voice.VoiceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PauseVoiceHandler extends BaseHandler {

    public PauseVoiceHandler(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return "pauseVoice";
    }

    @Override
    public void handle(String data, CallBackFunction function) {
        try {
            if ( VoiceManager.getInstance(context).isRecording() ){
                return;
            }
            pauseIfPlaying();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "暂停播放");
            function.onCallBack(successResult(jsonObject));
        } catch (JSONException e) {
            function.onCallBack(errorResult(e.getMessage()));
        }
    }

    private void pauseIfPlaying() {
        if (VoiceManager.getInstance(context).isPlaying()) {
            VoiceManager.getInstance(context).pausePlaying();
        }
    }
}
