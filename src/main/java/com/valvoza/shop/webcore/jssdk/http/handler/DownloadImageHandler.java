/*
 * Answers the bridge call "downloadImage" by treating the serverId in the JSON data as the url to
 * fetch. HttpManager saves it into the app cache directory, and the saved file's absolute path is
 * returned as localId. Toasts mark the start, the saved path or the error text.
 */
package com.valvoza.shop.webcore.jssdk.http.handler;

import android.content.Context;

import com.valvoza.shop.webcore.core.bridge.CallBackFunction;
import com.valvoza.shop.webcore.jssdk.AppContextHolder;
import com.valvoza.shop.webcore.jssdk.base.BaseHandler;
import com.valvoza.shop.webcore.jssdk.http.DownloadCallback;
import com.valvoza.shop.webcore.jssdk.http.HttpManager;
import com.valvoza.shop.webcore.jssdk.util.ToastUtils;

import java.io.File;
import java.util.Collections;

import org.json.JSONObject;

/**
 * 保存serverId到本地
 */
public class DownloadImageHandler extends BaseHandler {

    public DownloadImageHandler(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return "downloadImage";
    }

    @Override
    public void handle(String data, CallBackFunction function) {
        try {
            ToastUtils.show("开始下载", context);
            JSONObject jsonObject = new JSONObject(data);
            final String serverId = jsonObject.optString("serverId");
            // The name is whatever follows the last "/", so "a/b/c.jpg" gives "c.jpg". With no "/"
            // the index is -1 and the whole string is used. Equal names overwrite each other in
            // the cache.
            final File file = new File(AppContextHolder.context.getCacheDir(), serverId.substring(serverId.lastIndexOf("/") + 1));
            // The callbacks below run later on the main thread, after handle has already returned.
            HttpManager.getInstance().download(serverId, file, new DownloadCallback() {
                @Override
                public void onSuccess(File file, String msg) {
                    ToastUtils.show("success:" + file.getAbsolutePath(), context);
                    // The file passed in is the one handed to download, so localId is the cache
                    // path built above.
                    function.onCallBack(successResult(new JSONObject(Collections.singletonMap("localId", file.getAbsolutePath()))));
                }

                @Override
                public void onFailure(String error) {
                    ToastUtils.show(error, context);
                    function.onCallBack(errorResult(error));
                }

                @Override
                public void onProgress(long total, long current, String progress) {

                }
            });

        } catch (Exception e) {
            // Only failures before the download is queued land here, such as malformed JSON in
            // data; download errors arrive through onFailure instead.
            e.printStackTrace();
            function.onCallBack(errorResult(e.getMessage()));
        }
    }
}
