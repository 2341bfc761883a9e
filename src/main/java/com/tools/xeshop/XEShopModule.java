/*
 * Exposes uni-app JS methods to set up the web SDK, sync login and logout, open and close the shop
 * screen, and register an event listener. openPage registers a package-private broadcast receiver
 * once, then starts XEShopActivity with the options as extras. The activity's broadcasts return
 * through EventReceived and go to the stored JS callback, which is kept alive for repeated events.
 * closePage uses the static flag it shares with the activity, plus an EventBus post, to finish the
 * screen.
 */
package com.tools.xeshop;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.valvoza.shop.webcore.core.ValvoZaWeb;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.greenrobot.eventbus.EventBus;

public class XEShopModule extends UniModule {
    private final static String TAG = "XEShopModule";
    private ValvoZaWeb valvoZaWeb;
    /**
     * Created and registered by the first openPage call on this module instance; later calls reuse
     * it.
     */
    private EventReceived eventReceived;
    /**
     * Shared with XEShopActivity; it is true from openPage while the screen is not stopped, and
     * closePage checks it.
     */
    public static boolean isopenactivity=false;
    public static String EVENTRECEIVED_ACTION="com.tools.xeshop.eventreceived";
    /**
     * Set by setEventListener; only the latest callback is kept, and events that arrive before one
     * is set are dropped.
     */
    private UniJSCallback jsCallback;

    /**
     * Builds the {status, code, msg, eventType} payload; invokeAndKeepAlive leaves the callback
     * usable, so later events can call it again.
     */
    public void sendMessage(UniJSCallback callback,boolean status,int code,String msg,String eventType) {
        JSONObject result = new JSONObject();
        try {
            result.put("status", status);
            result.put("code", code);
            result.put("msg", msg);
            result.put("eventType", eventType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        callback.invokeAndKeepAlive(result);
    }
    /**
     * Same payload, with the parsed broadcast result added under "result".
     */
    public void sendMessage(UniJSCallback callback,boolean status,int code,String msg,String eventType, JSONObject res) {
        JSONObject result = new JSONObject();
        try {
            result.put("status", status);
            result.put("code", code);
            result.put("msg", msg);
            result.put("eventType", eventType);
            result.put("result", res);

        } catch (Exception e) {
            e.printStackTrace();
        }
        callback.invokeAndKeepAlive(result);
    }

    @UniJSMethod(uiThread = true)
    public void init(JSONObject options, UniJSCallback callback) {
        Context context = mUniSDKInstance.getContext();
        String appId = options.getString("appId");
        String clientId = options.getString("clientId");
        ValvoZaWeb.isOpenLog(false);
        ValvoZaWeb.init(context,appId, clientId, ValvoZaWeb.WebViewType.X5);

    }

    @UniJSMethod(uiThread = true)
    public void login(JSONObject options, UniJSCallback callback) {

       // key is passed on as the app ID and value as the user ID.
       String key = options.getString("key");
       String value = options.getString("value");
        XEShopActivity.userLogin(key, value);
    }
    @UniJSMethod(uiThread = true)
    public void openPage(JSONObject options, UniJSCallback callback) {
        Context context = mUniSDKInstance.getContext();
        // The cast requires the uni-app context to be an Activity, which startActivityForResult
        // needs.
        Activity currUniActivity = (Activity)context;
        if (eventReceived == null) {
            eventReceived=new EventReceived();
            IntentFilter filter = new IntentFilter();
            filter.addAction(EVENTRECEIVED_ACTION);
            // RECEIVER_NOT_EXPORTED keeps other apps from delivering to it; the activity's
            // broadcasts still arrive because they are addressed to this package.
            ContextCompat.registerReceiver(context, eventReceived, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        // Set before the screen starts, so a closePage call made right after openPage still posts
        // the close event.
        isopenactivity=true;
        String title = options.getString("title");
        String color = options.getString("color");
        String bgcolor = options.getString("bgcolor");
        String btncolor = options.getString("btncolor");
        String url = options.getString("url");

        Intent intent = new Intent(context, XEShopActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title",title);
        intent.putExtra("color", color);
        intent.putExtra("bgcolor", bgcolor);
        intent.putExtra("btncolor", btncolor);
        currUniActivity.startActivityForResult(intent,8888);
    }
    @UniJSMethod(uiThread = true)
    public void closePage(JSONObject options, UniJSCallback callback) {
        // Checking and then clearing the flag means repeated calls post at most one event until
        // the screen opens or restarts again; while the screen is stopped the flag is already
        // false, so nothing is posted.
        if(isopenactivity){
            isopenactivity=false;
            Log.d(TAG, "onReceive: "+EventBus.getDefault());
            EventBus.getDefault().post(new CloseActivityEvent());
        }

    }
    @UniJSMethod(uiThread = true)
    public void logout(JSONObject options, UniJSCallback callback) {
        XEShopActivity.userLogout();
    }
    @UniJSMethod(uiThread = true)
    public void setEventListener(JSONObject options, UniJSCallback callback) {
        jsCallback=callback;

    }

    class EventReceived extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                // Any exception while reading or parsing the extras is caught, and that event is
                // not passed on.
                if(intent.getAction().contentEquals(EVENTRECEIVED_ACTION)){
                    if(jsCallback!=null) {
                        // Missing extras fall back to status true and code 0.
                        boolean status = intent.getBooleanExtra("status",true);
                        int code =intent.getIntExtra("code",0);
                        String msg =intent.getStringExtra("msg");
                        String eventType =intent.getStringExtra("eventType");
                        JSONObject result = (JSONObject) JSONObject.parse(intent.getStringExtra("result"));

                        sendMessage(jsCallback,status,code,msg,eventType,result);
                    }

                }
            }catch (Exception exception){

            }
        }
    }
}
