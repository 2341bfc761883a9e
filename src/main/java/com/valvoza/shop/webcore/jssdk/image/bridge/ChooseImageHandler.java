/*
 * Serves the "chooseImage" bridge call: it reads how many images the page wants and makes sure
 * both storage permissions are held, explaining in a dialog and requesting them if not. It then
 * opens the image selector on the hosting Activity. The selector's result must be handed back to
 * the public handleSelectResult, which stores the paths, compresses each one and uploads each
 * compressed file. Upload replies collect in uploadedUrls, and one combined answer is sent only
 * when their number matches selectedImages; a failure at any step answers at once with
 * errorResult. Every step replies through the callback stored by handle, so handle has to run
 * before a result arrives.
 */
package com.valvoza.shop.webcore.jssdk.image.bridge;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.valvoza.shop.webcore.R;
import com.valvoza.shop.webcore.core.ValvoZaWeb;
import com.valvoza.shop.webcore.core.bridge.CallBackFunction;
import com.valvoza.shop.webcore.core.config.ConfigUtils;
import com.valvoza.shop.webcore.core.cookie.CookieHelper;
import com.valvoza.shop.webcore.jssdk.base.BaseHandler;
import com.valvoza.shop.webcore.jssdk.handler.ApiConfig;
import com.valvoza.shop.webcore.jssdk.http.DownloadCallback;
import com.valvoza.shop.webcore.jssdk.http.HttpManager;
import com.valvoza.shop.webcore.jssdk.util.permission.PermissionCallback;
import com.valvoza.shop.webcore.jssdk.util.permission.PermissionUtil;
import com.valvoza.shop.webcore.jssdk.util.ToastUtils;
import com.valvoza.shop.webcore.jssdk.image.ImageUtils;
import com.valvoza.shop.webcore.jssdk.image.compress.CompressFilter;
import com.valvoza.shop.webcore.jssdk.image.compress.CompressListener;
import com.valvoza.shop.webcore.jssdk.image.compress.ImageCompressor;
import com.valvoza.shop.webcore.jssdk.image.imageselector.ImageSelector;
import com.valvoza.shop.webcore.jssdk.image.imageselector.ImageSelectorConfig;
import com.valvoza.shop.webcore.jssdk.image.imageselector.ImageSelectorLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择图片，压缩后上传<br>
 */
public class ChooseImageHandler extends BaseHandler {

    /**
     * Callback saved by the latest handle call. Permission answers, compression errors and upload
     * results all reply through it, so a new call takes over the replies still pending from an
     * earlier one.
     */
    private CallBackFunction callback;
    /**
     * URLs from successful uploads of the current selection, in the order the server replies
     * arrive, which need not match selection order. It is cleared when a new selection comes in
     * and after the combined answer.
     */
    public List<String> uploadedUrls = new ArrayList<>();
    /**
     * Static, so one list is shared by every instance. It holds the current selection's paths and
     * is handed to the selector as its path list. Its size is the number of uploads the combined
     * answer waits for.
     */
    public static List<String> selectedImages = new ArrayList<>();

    public ChooseImageHandler(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return "chooseImage";
    }

    @Override
    public void handle(String data, CallBackFunction function) {
        this.callback = function;
        // Nine is kept when data is not JSON or has no integer "count", because the JSONException
        // is only logged. For example, {} opens the selector with 9 and {"count":3} opens it with
        // 3.
        int count = 9;
        try {
            JSONObject jsonObject = new JSONObject(data);
            count = jsonObject.getInt("count");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        checkPermissionAndChoose(count);
    }

    private void checkPermissionAndChoose(final int count) {

        final String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // Both permissions must be held. Otherwise the user sees an explanation first, and the
        // system request only starts from the dialog's positive button.
        if (PermissionUtil.hasPermissions(context, permissions)) {
            openImageSelector(count);

        } else {
            new AlertDialog.Builder(context)
                    .setMessage("\u4e3a\u4fdd\u8bc1\u9009\u62e9\u56fe\u7247\u6210\u529f\uff0c\u8bf7\u5141\u8bb8\u4f7f\u7528\u624b\u673a\u7684\u5916\u90e8\u5b58\u50a8\u6743\u9650")
                    .setNegativeButton("\u62d2\u7edd", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining closes the dialog and answers the request with an error.
                            dialog.dismiss();
                            callback.onCallBack(errorResult("permission denied"));
                        }
                    })
                    .setPositiveButton("\u5141\u8bb8", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            PermissionUtil.with(context).permissions(permissions)
                                    .request(new PermissionCallback() {
                                        @Override
                                        public void onGranted(List<String> grantedList, boolean isAllGranted) {
                                            // The selector opens only when every requested
                                            // permission was granted.
                                            if (isAllGranted) {
                                                openImageSelector(count);

                                            } else {
                                                // A partial grant shows a toast and answers with
                                                // an error instead of opening the selector.
                                                ToastUtils
                                                        .show("\u83b7\u53d6\u6743\u9650\u6210\u529f\uff0c\u90e8\u5206\u6743\u9650\u672a\u6b63\u5e38\u6388\u4e88", context);
                                                callback.onCallBack(errorResult("permission denied"));
                                            }
                                        }

                                        @Override
                                        public void onDenied(List<String> deniedList, boolean isNever) {
                                            // isNever also sends the user to the permission
                                            // settings. Every denial answers with an error and
                                            // leaves the selector closed, so the page has to call
                                            // again once permission is granted.
                                            if (isNever) {
                                                ToastUtils.show("\u88ab\u6c38\u4e45\u62d2\u7edd\u6388\u6743\uff0c\u8bf7\u624b\u52a8\u6388\u4e88\u6743\u9650", context);
                                                PermissionUtil.gotoPermissionSettings(context, permissions);
                                            } else {
                                                ToastUtils.show("\u6ca1\u6709\u6743\u9650\u65e0\u6cd5\u9009\u62e9\u56fe\u7247\u5466", context);
                                            }
                                            callback.onCallBack(errorResult("permission denied"));
                                        }
                                    });
                        }
                    })
                    .show();
        }
    }

    private void openImageSelector(int imageCount) {
        // Emptying the shared list first means the selector is given an empty path list each time
        // it opens.
        if (selectedImages.size() > 0) {
            selectedImages.clear();
        }
        ImageSelectorConfig config = new ImageSelectorConfig.Builder(new ImageSelectorLoader())
                .btnBgColor(context.getResources().getColor(R.color.transparent))
                .titleColor(context.getResources().getColor(R.color.white))
                .titleBgColor(context.getResources().getColor(R.color.title_color))
                .statusBarColor(context.getResources().getColor(R.color.title_color))
                .maxCount(imageCount)
                .pathList(selectedImages)
                .filePath("/shopSdk/camera")
                .showCamera()
                .requestCode(ValvoZaWeb.IMAGE_SELECTOR_REQUEST)
                .build();
        // The cast needs the handler to have been built with an Activity context; any other
        // context throws ClassCastException here.
        ImageSelector.open((Activity) context, config);
    }

    /**
     * Takes the selector's result Intent. A null Intent or an empty path list returns without
     * answering the callback. Otherwise each path starts its own compression and upload, so
     * uploads can finish in any order.
     */
    public void handleSelectResult(Intent data) {
        if (null == data) {
            return;
        }
        ArrayList<String> paths = data
                .getStringArrayListExtra(ImageSelector.SELECT_RESULT);
        if (ImageUtils.isEmpty(paths)) {
            return;
        }
        // Replaces the list with the new selection; its size is the count the uploads must reach
        // before the combined callback, counted from no uploads.
        selectedImages.clear();
        selectedImages.addAll(paths);
        uploadedUrls.clear();
        ToastUtils.show("\u5df2\u9009\u56fe\u7247\u8def\u5f84\uff1a\n" + selectedImages.toString(), context);
        for (String path : selectedImages) {
            compressImage(path);
        }
    }

    private void compressImage(String path) {
        // Compresses one file asynchronously and hands the result to uploadFile. The filter
        // rejects empty paths and names ending in .gif in any letter case: the path is lowercased
        // first, so "photo.GIF" gives false.
        ImageCompressor.with(context)
                .load(new File(path))
                .ignoreSize(100)
                .filter(new CompressFilter() {
                    @Override
                    public boolean apply(String path) {
                        // 只压缩路径非空且非gif的图片
                        return !TextUtils.isEmpty(path) && !path.toLowerCase().endsWith(".gif");
                    }
                })
                .setListener(new CompressListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(File file) {
                        if (null != file) {
                            // A compression error reaches onError, which reports it for this image.
                            uploadFile(file.getPath());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onCallBack(errorResult(e.getMessage()));
                    }
                })
                .launch();
    }

    /**
     * Sends one file as the "upload_file" parameter, with CookieHelper's cookie as the Cookie
     * header, to the base URL plus "/common_h5/upload_file". The JSON reply becomes either a
     * collected URL or an error answer.
     */
    private void uploadFile(String path) {
        if (path.isEmpty()) {
            return;
        }
        HashMap<String, Object> params = new HashMap<>(3);
        params.put("upload_file", new File(path));
        HashMap<String, String> header = new HashMap<>(2);
        header.put("Cookie", CookieHelper.getInstance().getCookie());

        ConfigUtils.init(context.getApplicationContext(), "XIAO_E_SDK");
        String url = ApiConfig.getInstance().getBaseUrl() + "/common_h5/upload_file";
        HttpManager.getInstance().upload(true, url, params, header, new DownloadCallback() {
            @Override
            public void onSuccess(File file, String response) {
                // Without a callback the reply is dropped unread.
                if (callback != null) {
                    try {
                        JSONObject respJson = new JSONObject(response);
                        // A nonzero code sends the whole raw reply as the error and adds no URL
                        // for this image.
                        if (respJson.getInt("code") != 0) {
                            callback.onCallBack(errorResult(response));
                        } else {
                            // The reply's "data" string is what later goes into the imgUrl array.
                            String respData = respJson.getString("data");
                            uploadedUrls.add(respData);
                            // 所有图片上传完成后一次性回调
                            if (uploadedUrls.size() == selectedImages.size()) {
                                JSONObject jsonObject = new JSONObject();
                                JSONArray jsonArray = new JSONArray();
                                for (int i = 0; i < uploadedUrls.size(); i++) {
                                    jsonArray.put(uploadedUrls.get(i));
                                }
                                jsonObject.put("code", 0);
                                jsonObject.put("imgUrl", jsonArray);
                                callback.onCallBack(jsonObject.toString());
                                // Both lists are emptied after answering, so the next selection
                                // starts counting from zero.
                                uploadedUrls.clear();
                                selectedImages.clear();
                            }
                        }
                    } catch (JSONException e) {
                        // A reply that is not JSON, or that lacks "code" or "data", ends here as
                        // an error.
                        callback.onCallBack(errorResult(e.getMessage()));
                    }
                }
            }

            @Override
            public void onFailure(String error) {
                // A transport failure answers with its message; like an error reply, it adds no
                // URL.
                callback.onCallBack(errorResult(error));
            }

            @Override
            public void onProgress(long total, long current, String progress) {

            }
        });
    }
}
