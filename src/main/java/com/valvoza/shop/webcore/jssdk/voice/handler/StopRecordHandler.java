/*
 * Handles the page's stopRecord call by stopping the current VoiceManager recording, if any, and
 * replying with an action object. The reply carries VoiceManager's localId for the recorded file.
 * While playback is active, the call returns with no stop and no reply.
 */
package com.valvoza.shop.webcore.jssdk.voice.handler;

import android.content.Context;

import com.valvoza.shop.webcore.core.bridge.CallBackFunction;
import com.valvoza.shop.webcore.jssdk.base.BaseHandler;
import com.valvoza.shop.webcore.jssdk.voice.VoiceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class StopRecordHandler extends BaseHandler {

    public StopRecordHandler(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return "stopRecord";
    }

    @Override
    public void handle(String data, CallBackFunction function) {
        try {
            if ( VoiceManager.getInstance(context).isPlaying() ){
                return;
            }
            stopRecording();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "停止录音");
            // getLocalId is read after the stop, so the reply holds whatever VoiceManager reports
            // at that moment, even when no recording was stopped.
            jsonObject.put("localId", VoiceManager.getInstance(context).getLocalId());
            function.onCallBack(successResult(jsonObject));
        } catch (JSONException e) {
            function.onCallBack(errorResult(e.getMessage()));
        }

    }

    private void stopRecording() {
        if (VoiceManager.getInstance(context).isRecording()) {
            VoiceManager.getInstance(context).stopRecording(false);
        }
    }
}
