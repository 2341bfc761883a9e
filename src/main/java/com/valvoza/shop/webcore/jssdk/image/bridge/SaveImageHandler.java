/*
 * Serves the "saveImage" bridge call: after the same storage-permission check as image choosing,
 * it saves the "imagePath" value under shopSdk/image on external storage. A PNG or JPEG data URI
 * is decoded and written on the calling thread and answered at once. Any other value is treated as
 * an image URL, downloaded in an AsyncTask behind a progress dialog and answered from
 * onPostExecute. Both routes show the file name in a toast and pass it to
 * ImageUtils.refreshGallery. handle stores data and callback in fields that the later steps read.
 */
package com.valvoza.shop.webcore.jssdk.image.bridge;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import com.valvoza.shop.webcore.R;
import com.valvoza.shop.webcore.core.bridge.CallBackFunction;
import com.valvoza.shop.webcore.jssdk.base.BaseHandler;
import com.valvoza.shop.webcore.jssdk.util.permission.PermissionCallback;
import com.valvoza.shop.webcore.jssdk.util.permission.PermissionUtil;
import com.valvoza.shop.webcore.jssdk.util.ToastUtils;
import com.valvoza.shop.webcore.jssdk.image.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片保存<br>
 */
public class SaveImageHandler extends BaseHandler {
    private String args;
    private CallBackFunction callback;
    /**
     * Created once with the handler's context and reused by every remote save; it is shown before
     * each download and dismissed when the download ends.
     */
    private final ProgressDialog progressDialog;

    public SaveImageHandler(Context context) {
        super(context);
        progressDialog = new ProgressDialog(context);
    }

    @Override
    public String getName() {
        return "saveImage";
    }

    @Override
    public void handle(String data, final CallBackFunction callback) {
        this.args = data;
        this.callback = callback;
        checkPermissionAndSave();
    }

    private void checkPermissionAndSave() {

        final String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // Saving starts at once only if both permissions are held. Otherwise the dialog must be
        // confirmed before the system request, and every refusal answers with "permission denied".
        if (PermissionUtil.hasPermissions(context, permissions)) {
            saveImageToAlbum();
        } else {
            new AlertDialog.Builder(context)
                    .setMessage("\u4e3a\u4fdd\u8bc1\u56fe\u7247\u4fdd\u5b58\u6210\u529f\uff0c\u8bf7\u5141\u8bb8\u4f7f\u7528\u624b\u673a\u7684\u5916\u90e8\u5b58\u50a8\u6743\u9650")
                    .setNegativeButton("\u62d2\u7edd", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
                                            if (isAllGranted) {
                                                saveImageToAlbum();
                                            } else {
                                                ToastUtils.show(context.getString(R.string.part_permission_tip), context);
                                                callback.onCallBack(errorResult("permission denied"));
                                            }
                                        }

                                        @Override
                                        public void onDenied(List<String> deniedList, boolean isNever) {
                                            if (isNever) {
                                                ToastUtils.show("\u88ab\u6c38\u4e45\u62d2\u7edd\u6388\u6743\uff0c\u8bf7\u624b\u52a8\u6388\u4e88\u6743\u9650", context);
                                                PermissionUtil.gotoPermissionSettings(context, permissions);
                                            } else {
                                                ToastUtils.show("\u6ca1\u6709\u6743\u9650\u65e0\u6cd5\u4fdd\u5b58\u56fe\u7247\u5466", context);
                                            }
                                            callback.onCallBack(errorResult("permission denied"));
                                        }
                                    });
                        }
                    })
                    .show();
        }
    }

    private void saveImageToAlbum() {
        // With no callback, the save is skipped entirely.
        if (null == callback) {
            return;
        }
        try {
            JSONObject obj = new JSONObject(args);
            // A missing "imagePath" throws JSONException and is answered as an error.
            String path = obj.getString("imagePath");
            // base64 数据直接写入文件，否则按图片地址下载保存
            if (path.contains("data:image/png;base64,") || path.contains("data:image/jpeg;base64,")) {
                // The part after the first comma is decoded. Invalid Base64 throws
                // IllegalArgumentException. A URI with nothing after the comma leaves split with
                // one element, so [1] throws a subclass of IndexOutOfBoundsException. The catch
                // below answers both.
                byte[] imgBody = Base64.decode(path.split(",")[1], Base64.DEFAULT);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                // Names files by millisecond. JPEG data is also saved with a .png name.
                String fileName = Environment.getExternalStorageDirectory() + "/shopSdk/image/"
                        + sdf.format(new Date()) + ".png";
                File srcFile = new File(fileName);
                // If the folder cannot be made, opening the stream throws FileNotFoundException,
                // an IOException, which the catch below answers as an error.
                if (!srcFile.getParentFile().exists()) {
                    srcFile.getParentFile().mkdirs();
                }
                // If a write fails, the stream is still closed; the IOException is caught below and
                // reported as an error.
                try (FileOutputStream out = new FileOutputStream(fileName)) {
                    out.write(imgBody);
                    out.flush();
                }
                ToastUtils.show("\u5df2\u4fdd\u5b58\u5230\uff1a" + fileName, context);
                ImageUtils.refreshGallery(context, fileName);
            } else {
                // Runs asynchronously and answers the call itself once the download has ended.
                saveRemoteImage(path);
                return;
            }
            // Only the data-URI branch reaches this success answer, because the download branch
            // returned above.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "\u4fdd\u5b58\u56fe\u7247");
            callback.onCallBack(successResult(jsonObject));
        } catch (JSONException | IOException | IllegalArgumentException | IndexOutOfBoundsException e) {
            callback.onCallBack(errorResult(e.getMessage()));
        }
    }

    /**
     * Downloads and saves an image URL off the main thread. Every exit answers the callback copied
     * at entry: an empty URL answers at once, and otherwise onPostExecute answers with success or
     * error.
     */
    private void saveRemoteImage(final String url) {
        // the call this save answers, even when another has come in since
        final CallBackFunction callback = this.callback;
        // An empty imagePath lands here, since getString returns "" and it matches neither
        // data-URI prefix. It gets a toast and an error without starting a task.
        if (TextUtils.isEmpty(url)) {
            ToastUtils.show("\u65e0\u6548\u7684\u56fe\u7247\u8d44\u6e90", context);
            callback.onCallBack(errorResult("no image url"));
            return;
        }
        // onPreExecute and onPostExecute run on the main thread, so the dialog and the callback
        // are used there. doInBackground does the download and the file write on a worker thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                progressDialog.setMessage("\u6b63\u5728\u4fdd\u5b58...");
                progressDialog.show();
            }

            @Override
            protected String doInBackground(Void... voids) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                String fileName = Environment.getExternalStorageDirectory() + "/shopSdk/image/"
                        + sdf.format(new Date()) + ".png";
                // Returns null when the download or write fails; onPostExecute then answers with an
                // error.
                return ImageUtils.saveToFile(ImageUtils.downloadImage(context, url), fileName) ? fileName : null;
            }

            @Override
            protected void onPostExecute(String fileName) {
                // The dialog is dismissed before either answer, so it closes on failure too.
                progressDialog.dismiss();
                if (fileName != null) {
                    ToastUtils.show("\u5df2\u4fdd\u5b58\u5230\uff1a" + fileName, context);
                    ImageUtils.refreshGallery(context, fileName);
                    callback.onCallBack(successResult(new JSONObject(Collections.singletonMap("action", "\u4fdd\u5b58\u56fe\u7247"))));
                } else {
                    callback.onCallBack(errorResult("image not saved: " + url));
                }
            }
        }.execute();
    }
}
