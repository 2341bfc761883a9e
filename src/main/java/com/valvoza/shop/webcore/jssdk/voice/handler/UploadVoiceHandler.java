/*
 * Handles the page's uploadVoice call. It takes a localId path from the JSON data, checks that the
 * path resolves inside VoiceManager's cache directory, and posts the file with the session cookie
 * to the upload_file endpoint under ApiConfig's base URL. The server's JSON answer becomes a reply
 * carrying the audio URL on code 0, or an error reply carrying the raw response otherwise. The
 * network callback answers asynchronously, so the reply comes after handle has returned.
 */
package com.valvoza.shop.webcore.jssdk.voice.handler;

import android.content.Context;
import android.text.TextUtils;

import com.valvoza.shop.webcore.core.bridge.CallBackFunction;
import com.valvoza.shop.webcore.core.config.ConfigUtils;
import com.valvoza.shop.webcore.core.cookie.CookieHelper;
import com.valvoza.shop.webcore.jssdk.base.BaseHandler;
import com.valvoza.shop.webcore.jssdk.handler.ApiConfig;
import com.valvoza.shop.webcore.jssdk.http.DownloadCallback;
import com.valvoza.shop.webcore.jssdk.http.HttpManager;
import com.valvoza.shop.webcore.jssdk.util.ToastUtils;
import com.valvoza.shop.webcore.jssdk.voice.VoiceManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadVoiceHandler extends BaseHandler {

    private CallBackFunction callback;

    public UploadVoiceHandler(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return "uploadVoice";
    }

    @Override
    public void handle(String data, CallBackFunction function) {
        callback = function;
        try {
            JSONObject jsonObject = new JSONObject(data);
            String localId = jsonObject.optString("localId");
            // A missing or empty localId only shows a toast and returns, and no reply is sent to
            // the page.
            if (TextUtils.isEmpty(localId)) {
                ToastUtils.show("未发现localId上传url", context);
                return;
            }
            uploadFile(localId);

        } catch (JSONException e) {
            function.onCallBack(errorResult(e.getMessage()));
        }

    }

    private void uploadFile(String localId) {
        // Each upload answers the call that started it, even when another call has come in since.
        final CallBackFunction callback = this.callback;
        HashMap<String, Object> body = new HashMap<>(3);
        File file = new File(localId);
        // Paths outside the voice directory, including ones that climb out through ".." segments,
        // are rejected before any request is made.
        if (!isInVoiceDir(file)) {
            callback.onCallBack(errorResult("无效的localId"));
            return;
        }
        body.put("upload_file", file);

        HashMap<String, String> headers = new HashMap<>(2);
        headers.put("Cookie", CookieHelper.getInstance().getCookie());

        ConfigUtils.init(context.getApplicationContext(), "XIAO_E_SDK");

        String url = ApiConfig.getInstance().getBaseUrl() + "/common_h5/upload_file";
        HttpManager.getInstance().upload(true, url, body, headers, new DownloadCallback() {
            @Override
            public void onSuccess(File file, String data) {
                if (callback == null) {
                    return;
                }
                try {
                    // The response must be a JSON object with an integer code. A body that is not
                    // JSON, or a missing field, lands in the catch and becomes an error reply.
                    int code = new JSONObject(data).getInt("code");
                    if (code == 0) {
                        // On code 0, the data field is read as a string and returned to the page
                        // as audioUrl.
                        String audioUrl = new JSONObject(data).getString("data");
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("action", "上传录音完成");
                        jsonObject.put("audioUrl", audioUrl);

                        callback.onCallBack(successResult(jsonObject));
                    } else {
                        callback.onCallBack(errorResult(data));
                    }
                } catch (JSONException e) {
                    callback.onCallBack(errorResult(e.getMessage()));
                }
            }

            @Override
            public void onFailure(String error) {
                callback.onCallBack(errorResult(error));
            }

            @Override
            public void onProgress(long total, long current, String progress) {

            }
        });
    }

    private boolean isInVoiceDir(File file) {
        try {
            // Canonical paths resolve ".." segments and symbolic links on both sides before the
            // prefix test.
            String base = new File(String.valueOf(VoiceManager.cacheDir)).getCanonicalPath();
            // The trailing separator stops a sibling path such as /x/cache2/a from matching a base
            // of /x/cache.
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside the directory, so the upload is
            // refused.
            return false;
        }
    }
}
