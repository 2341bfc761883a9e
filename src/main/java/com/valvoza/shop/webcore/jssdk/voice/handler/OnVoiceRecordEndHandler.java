/*
 * Pushes an onVoiceRecordEnd event to the page only when VoiceManager flags a finished recording
 * as overtime, reporting the saved path as localId. The constructor registers a record listener on
 * the VoiceManager singleton, so callbacks arrive from construction onward. Page calls under this
 * name do nothing. Every finish, overtime or not, still shows a toast with the length, the length
 * text and the path. Pause and error notices are shown only as toasts.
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

public class OnVoiceRecordEndHandler extends BaseHandler {

    private final WebViewJavascriptBridge bridge;

    public OnVoiceRecordEndHandler(Context context, WebViewJavascriptBridge bridge) {
        super(context);
        this.bridge = bridge;
        registerListener();
    }

    @Override
    public String getName() {
        return "onVoiceRecordEnd";
    }

    @Override
    public void handle(String data, CallBackFunction function) {
    }

    private void registerListener() {
        VoiceManager.getInstance(context).setRecordListener(new VoiceManager.RecordListener() {
            @Override
            public void onStart(long duration, String path) {
            }

            @Override
            public void onRecording(boolean isLimit) {

            }

            @Override
            public void onPaused() {
                ToastUtils.show("已暂停录音", context);
            }

            @Override
            public void onFinished(boolean isOvertime, long length, String strLength, String path) {
                String text = "已保存录音，";
                // A finish that is not overtime pushes nothing here; StopRecordHandler returns the
                // localId in its own reply instead.
                if ( isOvertime ){
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("action", "监听录音自动停止");

                        jsonObject.put("localId", path);

                        bridge.callHandler("onVoiceRecordEnd", successResult(jsonObject), null);
                    } catch (JSONException e) {
                        bridge.callHandler("onVoiceRecordEnd", errorResult(e.getMessage()), null);
                    }
                    // For an overtime finish, the toast prefix is replaced by the overtime message
                    // before the length and path are appended.
                    text = "已保存录音，超时一分钟自动保存\n";
                }
                ToastUtils.show(text + "length: " + length + ", strLength: " + strLength + "\n path: " + path, context);
            }

            @Override
            public void onVolume(int volume) {
            }

            @Override
            public void onError(int code, String msg) {
                ToastUtils.show(msg, context);
            }
        });
    }
}
