/*
 * Handles the page's startRecord call by checking that storage and microphone permissions are
 * held, then starting a VoiceManager recording to the "voice" path under its cache directory and
 * replying with an action object. When permissions are missing, an explanation dialog comes first,
 * and the runtime request follows only if the user accepts. The reply is then sent later from the
 * permission callback, so the bridge callback is kept in a field. Declining the dialog, a partial
 * grant or a denial never reaches the reply, so the page gets no answer in those cases.
 */
package com.valvoza.shop.webcore.jssdk.voice.handler;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.valvoza.shop.webcore.core.bridge.CallBackFunction;
import com.valvoza.shop.webcore.jssdk.base.BaseHandler;
import com.valvoza.shop.webcore.jssdk.util.ToastUtils;
import com.valvoza.shop.webcore.jssdk.util.permission.PermissionCallback;
import com.valvoza.shop.webcore.jssdk.util.permission.PermissionUtil;
import com.valvoza.shop.webcore.jssdk.voice.VoiceManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StartRecordHandler extends BaseHandler {

    /**
     * Holds the callback of the latest call. A new call replaces it even while an earlier
     * permission request is still pending, so a late grant answers the newer call.
     */
    private CallBackFunction callback;

    public StartRecordHandler(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return "startRecord";
    }

    @Override
    public void handle(String data, CallBackFunction function) {
        callback = function;
        checkPermissionsAndRecord();
    }

    private void checkPermissionsAndRecord() {
        final String[] permissions = {
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.RECORD_AUDIO",};
        if (PermissionUtil.hasPermissions(context, permissions)) {
            startRecording();
        } else {
            new AlertDialog.Builder(context).setMessage("为保证录音成功，请允许使用手机的外部存储和麦克风权限")
                    .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton("允许", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    PermissionUtil.with(context).permissions(permissions).request(new PermissionCallback() {
                        @Override
                        public void onGranted(List<String> success, boolean all) {
                            // Only a full grant starts recording; a partial grant shows a toast
                            // and stops there.
                            if ( all ){
                                startRecording();
                            }else{
                                ToastUtils.show("获取权限成功，部分权限未正常授予", context);
                            }
                        }

                        @Override
                        public void onDenied(List<String> failed, boolean never) {
                            // A permanent denial sends the user to the permission settings screen;
                            // any other denial only shows a toast.
                            if ( never ){
                                ToastUtils.show("被永久拒绝授权，请手动授予权限", context);
                                PermissionUtil.gotoPermissionSettings(context, permissions);
                            }else{
                                ToastUtils.show("没有权限无法录音呦", context);
                            }
                        }
                    });
                }
            }).show();
        }
    }

    private void startRecording() {
        if (callback == null) {
            return;
        }
        // The success reply follows even when beginRecordingSession found a recording already
        // running and started nothing.
        beginRecordingSession();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "开始录音");
            callback.onCallBack(successResult(jsonObject));
        } catch (JSONException e) {
            callback.onCallBack(errorResult(e.getMessage()));
        }
    }

    private void beginRecordingSession() {
        if ( VoiceManager.getInstance(context).isRecording() ){
            ToastUtils.show("您已在录音中", context);
            return;
        }
        // Any running playback is stopped before the recording starts.
        stopPlayingIfAny();
        ToastUtils.show("开始录音", context);
        VoiceManager.getInstance(context).startRecording(VoiceManager.cacheDir + "voice");
    }

    private void stopPlayingIfAny() {
        if (VoiceManager.getInstance(context).isPlaying()) {
            VoiceManager.getInstance(context).stopPlaying();
        }
    }
}
