/*
 * Shows a web shop page under a toolbar whose URL, title and colours come from Intent extras set
 * by XEShopModule.openPage. Page bridge events go back to XEShopModule as app-local broadcasts. A
 * CloseActivityEvent from EventBus makes the screen finish. The web view is kept in a static field
 * so the module's login and logout calls reach the live page. Lifecycle callbacks are forwarded to
 * the web view and keep XEShopModule.isopenactivity in step. onCreate must build the web view
 * before wiring its bridge listener.
 */
package com.tools.xeshop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alibaba.fastjson.JSONObject;
import com.valvoza.shop.webcore.core.XEToken;
import com.valvoza.shop.webcore.core.ValvoZaWeb;
import com.valvoza.shop.webcore.core.bridge.JsBridgeListener;
import com.valvoza.shop.webcore.core.bridge.JsCallbackResponse;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class XEShopActivity extends AppCompatActivity {
    /**
     * Static so the module's login and logout calls can reach the current web view; it stays null
     * until the first initView runs, so userLogin and userLogout do nothing before that.
     */
    public static ValvoZaWeb valvoZaWeb;
    public static ActionBar actionBar;
    private String TAG = "XEShopActivity";

    private String view_title;
    private String view_title_color;
    private String url;


    /**
     * Must stay equal to XEShopModule.EVENTRECEIVED_ACTION, which the module's receiver filters
     * on, or page events never reach the JS listener.
     */
    public static String EVENTRECEIVED_ACTION="com.tools.xeshop.eventreceived";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xeshop_activity);
        // Registered here, unregistered in onStop and registered again in onRestart, so a close
        // request posted while the screen is stopped is not delivered.
        EventBus.getDefault().register(this);
        // Extra keys match those put by XEShopModule.openPage; the btncolor extra is read here as
        // backmode.
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        view_title_color = intent.getStringExtra("color");
        String bgcolor = intent.getStringExtra("bgcolor");
        String backmode = intent.getStringExtra("btncolor");
        // Missing extras arrive as null; bgcolor, btncolor and color are guarded below.
        url = intent.getStringExtra("url");

        // Color.parseColor takes forms such as "#RRGGBB" and throws IllegalArgumentException on a
        // string it cannot parse, so each colour extra must be valid whenever it is present.
        if (bgcolor != null) {
            getWindow().setStatusBarColor(Color.parseColor(bgcolor));
        }
        //初始化toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            //是否显示标题
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (bgcolor != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(bgcolor)));
            }
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setDisplayShowTitleEnabled(false);
            //给左上角图标的左边加上一个返回图标
            actionBar.setDisplayShowHomeEnabled(true);

            actionBar.setDisplayShowCustomEnabled(true);
            // The black back arrow is used unless btncolor is exactly "white"; any other value, or
            // none, keeps black.
            int icon=R.drawable.xeshop_back_black;
            if("white".equals(backmode)){
                icon=R.drawable.xeshop_back_white;
            }
            actionBar.setHomeAsUpIndicator(icon);
        }

        if (bgcolor != null) {
            toolbar.setBackgroundColor(Color.parseColor(bgcolor));
        }
        // This is the starting title; bridge event 4 replaces it later with the page's own title.
        settitle(title);

        // initView must run before initEvent, which sets the bridge listener on the web view that
        // initView builds.
        initView();
        initEvent();
    }
    /**
     * Without a color extra the title keeps the layout's text colour.
     */
    public void settitle(String title){
        TextView toolbar_title = findViewById(R.id.toolbar_title);
        if (view_title_color != null) {
            toolbar_title.setTextColor(Color.parseColor(view_title_color));
        }
        toolbar_title.setText(title);
    }
    /**
     * Builds a web view that fills xeshopweb_layout and loads the url extra. Assigning the static
     * field makes the most recently created screen the one that userLogin and userLogout reach.
     */
    private void initView() {
        RelativeLayout webLayout = findViewById(R.id.xeshopweb_layout);
        valvoZaWeb = ValvoZaWeb.with(this)
                .setWebParent(webLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                .useDefaultUI()
                .useDefaultTopIndicator(-1)
                .buildWeb().loadUrl(url);
    }


    /**
     * Runs on the main thread when closePage posts the event, but only while this screen is
     * registered: from onCreate or onRestart until onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCloseActivityEvent(CloseActivityEvent event) {
        this.finish();
    }
    private void initEvent() {
        // Page events become broadcasts to XEShopModule's receiver; ids not listed here, such as
        // 3, are only logged.
        valvoZaWeb.setJsBridgeListener(new JsBridgeListener() {
            @Override
            public void onJsInteract(int eventId, JsCallbackResponse response) {
                Log.d(TAG, "onJsInteract: "+eventId);
                switch (eventId) {
                    //web view分享点击事件回调
                    case 1:
                        // getBaseContext supplies the package name that the broadcast is limited
                        // to; this event carries no result.
                        sendBroadcast(getBaseContext(), true,0,"onShare","onShare");
                        break;
                    // login status sync requested by the page
                    case 2:
                        String syncUrl = valvoZaWeb.getUrl();
                        // JS receives this as {"url": current page url} under the "result" key.
                        JSONObject syncResult=new JSONObject();
                        syncResult.put("url",syncUrl);
                        sendBroadcast(getBaseContext(), true,0,"onLogin","onLogin",syncResult);
                        break;
                    // page title received
                    case 4:
                        String title = response.getResponseData();
                        // view_title replaces the page's title only on the first page of history
                        // and only when it is non-empty; after navigating, or with no view_title,
                        // the page's own title is shown.
                        if (!valvoZaWeb.canGoBack() && !TextUtils.isEmpty(view_title) && view_title != null) {
                            title = view_title;
                        }
                        settitle(title);
                        break;
                    case 5:
                        sendBroadcast(getBaseContext(), true,0,"onSuccess","onSuccess");
                        break;
                }
            }
        });
    }

    /**
     * Sync target is the static web view, so this does nothing until a shop screen has been created.
     */
    public static void userLogin(String appID,String userID) {
        XEToken xeToken = new XEToken(appID, userID);
        if (valvoZaWeb != null) {
            valvoZaWeb.sync(xeToken);
        }
    }
    /**
     * Clears the synced login on the current web view; does nothing when no screen has been
     * created.
     */
    public static void userLogout() {
        if (valvoZaWeb != null) {
            valvoZaWeb.syncNot();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected: "+item.getItemId());
        // The toolbar arrow steps back through web history and finishes only when there is no page
        // left to return to. For example, after following two links it takes three taps to leave:
        // C to B, B to A, then finish.
        if (item.getItemId() == android.R.id.home) {
            if (valvoZaWeb.canGoBack()) {
                valvoZaWeb.handlerBack();
            } else {
                this.finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards the activity's resume and pause to the web view.
        valvoZaWeb.onResume();
    }


    @Override
    protected void onPause() {
        super.onPause();
        valvoZaWeb.onPause();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // The flag is cleared here as well as in onDestroy, so closePage treats a stopped screen
        // as closed until onRestart.
        XEShopModule.isopenactivity=false;
        EventBus.getDefault().unregister(this);
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // Restores the flag and the subscription that onStop removed, so closePage can close the
        // screen again once it is back.
        XEShopModule.isopenactivity=true;
        EventBus.getDefault().register(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        XEShopModule.isopenactivity=false;
        valvoZaWeb.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The web view gets each key first, for example back to step through page history; only
        // keys it does not handle reach the default handling.
        if (valvoZaWeb.handlerKeyEvent(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 6666 only clears the open flag and request 8888 finishes this screen; results
        // for any other request code are handed to the web view.
        if (requestCode == 6666) {
           XEShopModule.isopenactivity=false;
        } else if (requestCode == 8888) {
            this.finish();
        } else {
            valvoZaWeb.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Sends an app-local broadcast, limited by setPackage to this package, that EventReceived in
     * XEShopModule turns into a JS callback; this variant carries no result extra.
     */
    public void sendBroadcast(Context context,Boolean status,int code,String msg,String eventType) {
        Intent intent = new Intent(EVENTRECEIVED_ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra("status", status);
        intent.putExtra("code", code);
        intent.putExtra("msg", msg);
        intent.putExtra("eventType", eventType);
        context.sendBroadcast(intent);
    }
    public void sendBroadcast(Context context,Boolean status,int code,String msg,String eventType,JSONObject result) {
        Intent intent = new Intent(EVENTRECEIVED_ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra("status", status);
        intent.putExtra("code", code);
        intent.putExtra("msg", msg);
        intent.putExtra("eventType", eventType);


        // Sent as a JSON string; the receiver parses it back into a JSONObject before passing it
        // to JS.
        intent.putExtra("result", result.toJSONString());
        context.sendBroadcast(intent);
    }
}
