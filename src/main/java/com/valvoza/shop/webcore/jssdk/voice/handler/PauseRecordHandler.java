/*
 * Handles the page's pauseRecord call by pausing the VoiceManager recording, if one is running,
 * and replying with an action object. While playback is active, the call returns at once with no
 * pause and no reply. When nothing is recording, the success reply is still sent.
 */
package com.valvoza.shop.webcore.jssdk.voice.handler;

import android.content.Context;

import com.valvoza.shop.webcore.core.bridge.CallBackFunction;
import com.valvoza.shop.webcore.jssdk.base.BaseHandler;
import com.valvoza.shop.webcore.jssdk.voice.VoiceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PauseRecordHandler extends BaseHandler {

    public PauseRecordHandler(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return "pauseRecord";
    }

    @Override
    public void handle(String data, CallBackFunction function) {
        try {
            if ( VoiceManager.getInstance(context).isPlaying() ){
                return;
            }
            pauseIfRecording();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "暂停录音");
            function.onCallBack(successResult(jsonObject));
        } catch (JSONException e) {
            function.onCallBack(errorResult(e.getMessage()));
        }

    }

    private void pauseIfRecording() {
        if (VoiceManager.getInstance(context).isRecording()) {
            VoiceManager.getInstance(context).pauseRecording();
        }
    }
}
