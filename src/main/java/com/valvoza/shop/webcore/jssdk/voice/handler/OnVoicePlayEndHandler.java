/*
 * Pushes an onVoicePlayEnd event to the page when VoiceManager reports that playback has finished,
 * sending the played file path as localId. The constructor registers a play listener on the
 * VoiceManager singleton at once, so events flow from construction onward. Page calls under this
 * name do nothing. Pause and error notices only show toasts, and start and progress reports are
 * ignored.
 */
package com.valvoza.shop.webcore.jssdk.voice.handler;

import android.content.Context;

import com.valvoza.shop.webcore.core.bridge.CallBackFunction;
import com.valvoza.shop.webcore.core.bridge.WebViewJavascriptBridge;
import com.valvoza.shop.webcore.jssdk.base.BaseHandler;
import com.valvoza.shop.webcore.jssdk.util.ToastUtils;
import com.valvoza.shop.webcore.jssdk.voice.VoiceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class OnVoicePlayEndHandler extends BaseHandler {

    private final WebViewJavascriptBridge bridge;

    public OnVoicePlayEndHandler(Context context, WebViewJavascriptBridge bridge) {
        super(context);
        this.bridge = bridge;
        registerListener();
    }

    @Override
    public String getName() {
        return "onVoicePlayEnd";
    }

    /**
     * Calls from the page under this name get no reply; the handler only sends events.
     */
    @Override
    public void handle(String data, CallBackFunction function) {
    }

    private void registerListener() {
        VoiceManager.getInstance(context).setPlayListener(new VoiceManager.PlayListener() {
            @Override
            public void onStart(long duration, String path) {
            }

            @Override
            public void onPaused() {
                ToastUtils.show("已暂停播放", context);
            }

            @Override
            public void onCompleted(String path) {
                // The played file's path goes to the page as localId, the same identifier that
                // playVoice reads.
                ToastUtils.show("已播放完毕，播放文件路径:\n" + path, context);
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("action", "监听语音播放完毕");
                    jsonObject.put("localId", path);

                    bridge.callHandler("onVoicePlayEnd", successResult(jsonObject), null);
                } catch (JSONException e) {
                    bridge.callHandler("onVoicePlayEnd", errorResult(e.getMessage()), null);
                }
            }

            @Override
            public void onProgress(long progress, String path) {

            }

            @Override
            public void onError(int code, String msg) {
                ToastUtils.show(msg, context);
            }
        });
    }
}
