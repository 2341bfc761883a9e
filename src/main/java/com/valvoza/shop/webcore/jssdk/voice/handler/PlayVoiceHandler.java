/*
 * Handles the page's playVoice call. It reads localId from the JSON data and asks VoiceManager to
 * play that file unless a recording is running, then replies with an action object. The success
 * reply is sent whether or not playback was started.
 */
package com.valvoza.shop.webcore.jssdk.voice.handler;

import android.content.Context;

import com.valvoza.shop.webcore.core.bridge.CallBackFunction;
import com.valvoza.shop.webcore.jssdk.base.BaseHandler;
import com.valvoza.shop.webcore.jssdk.util.ToastUtils;
import com.valvoza.shop.webcore.jssdk.voice.VoiceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayVoiceHandler extends BaseHandler {

    public PlayVoiceHandler(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return "playVoice";
    }

    @Override
    public void handle(String data, CallBackFunction function) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            // getString throws when localId is absent, and a data string that is not JSON also
            // throws. Either way the page gets an error reply carrying the parser's message.
            playLocalVoice(jsonObject.getString("localId"));
            JSONObject object = new JSONObject();
            object.put("action", "开始播放");
            function.onCallBack(successResult(object));
        } catch (JSONException e) {
            function.onCallBack(errorResult(e.getMessage()));
        }
    }

    private void playLocalVoice(String localId) {
        if (VoiceManager.getInstance(context).isRecording()) {
            ToastUtils.show("您在录音中，暂不能播放", context);
            return;
        }
        ToastUtils.show("开始播放", context);
        VoiceManager.getInstance(context).startPlaying(localId);
    }
}
