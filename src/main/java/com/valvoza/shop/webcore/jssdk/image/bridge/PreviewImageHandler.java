/*
 * Serves the "previewImage" bridge call. handle stores the data and callback, previewImages reads
 * the "urls" array and the "current" string, and startPreviewActivity opens MoreImageShowActivity
 * read-only at the chosen position. Success is answered right after the activity is started, and
 * any parse error answers with its message.
 */
package com.valvoza.shop.webcore.jssdk.image.bridge;

import android.content.Context;
import android.content.Intent;

import com.valvoza.shop.webcore.core.bridge.CallBackFunction;
import com.valvoza.shop.webcore.jssdk.base.BaseHandler;
import com.valvoza.shop.webcore.jssdk.image.ImageUtils;
import com.valvoza.shop.webcore.jssdk.image.preview.MoreImageShowActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片预览<br>
 */
public class PreviewImageHandler extends BaseHandler {

    private String args;
    private CallBackFunction callback;

    public PreviewImageHandler(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return "previewImage";
    }

    @Override
    public void handle(String data, final CallBackFunction callback) {
        this.args = data;
        this.callback = callback;
        previewImages();
    }

    private void previewImages() {
        // With no callback, nothing is shown and nothing is answered.
        if (null == callback) {
            return;
        }
        try {
            JSONObject obj = new JSONObject(args);
            JSONArray urls = obj.getJSONArray("urls");
            List<String> images = new ArrayList<>();
            for (int i = 0; i < urls.length(); i++) {
                String url = urls.getString(i);
                images.add(url);
            }
            // A missing "current" throws before any activity starts, so the call fails as a whole.
            String curSrc = obj.getString("current");
            // Example: urls ["a","b","c"] with current "b" opens at 1, while current "x" opens at
            // 0. With duplicate URLs, indexOf picks the first.
            if (images.contains(curSrc)) {
                startPreviewActivity(images, images.indexOf(curSrc));
            } else {
                startPreviewActivity(images, 0);
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "\u9884\u89c8\u56fe\u7247");
            callback.onCallBack(successResult(jsonObject));
        } catch (JSONException e) {
            callback.onCallBack(errorResult(e.getMessage()));
        }
    }

    private void startPreviewActivity(List<String> imageList, int position) {
        if (imageList == null) {
            imageList = new ArrayList<>(3);
        }
        Intent intent = new Intent(context, MoreImageShowActivity.class);
        intent.putExtra("images", ImageUtils.toImageList(imageList));
        intent.putExtra("current_item", position);
        intent.putExtra("onlyRead", true);
        context.startActivity(intent);
    }
}
