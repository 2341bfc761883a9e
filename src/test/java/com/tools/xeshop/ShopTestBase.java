package com.tools.xeshop;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valvoza.shop.webcore.core.bridge.WebViewJavascriptBridge;

import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part: a host activity whose context the module gets, the module's calls, and the shop
 * screen that openPage asks the host to start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestBase {
    protected Activity host;
    protected XEShopModule module;
    /** Every result the listener callback got. */
    protected final List<JSONObject> events = new ArrayList<>();

    @Before
    public void setUpHost() {
        // The flag is static and outlives each module, so every test resets it.
        XEShopModule.isopenactivity = false;
        // setup() takes the host through create, start and resume.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        module = new XEShopModule();
        // The module reaches the host's context through this instance.
        module.mUniSDKInstance = new UniModule.Instance(host);
        module.init(JSONObject.parseObject("{appId:'app1',clientId:'client1'}"), null);
        // JUnit makes a new test instance per method, so events starts empty in every test.
        module.setEventListener(null, data -> events.add((JSONObject) data));
    }

    protected static JSONObject options(String json) {
        return JSONObject.parseObject(json);
    }

    protected ActivityController<XEShopActivity> openPage(String options) {
        module.openPage(options(options), null);
        // openPage must have started the screen for a result. With none started, this line throws
        // NullPointerException.
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(XEShopActivity.class, intent).setup();
    }

    protected ActivityController<XEShopActivity> openPage() {
        return openPage("{title:'Shop',color:'#112233',bgcolor:'#FF5722',btncolor:'white',url:'http://localhost/shop'}");
    }

    protected static WebView webView(Activity screen) {
        // The WebView is expected as the first child of this layout.
        RelativeLayout parent = screen.findViewById(R.id.xeshopweb_layout);
        return (WebView) parent.getChildAt(0);
    }

    protected static ShadowWebView shadowWeb(Activity screen) {
        return shadowOf(webView(screen));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for answers from other threads. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 tries of 25 ms, about 10 seconds. Each try idles the looper so that posted
        // answers run.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The page calls a native handler over the bridge. */
    protected static void callNative(Activity screen, String name, String data) {
        ((WebViewJavascriptBridge) shadowWeb(screen).getJavascriptInterface(WebViewJavascriptBridge.INTERFACE_NAME))
                .callNative(name, data, "cb");
        // Idling runs whatever the handler posted to the main thread.
        idle();
    }

    /** The reply or push the page got last: the second argument of the last script run. */
    protected static JSONObject lastToPage(Activity screen) {
        String js = shadowWeb(screen).getLastEvaluatedJavascript();
        // Takes the text between the first '(' and the last ')' as an argument list. For example,
        // f('cb',{"a":1}) gives ['cb',{"a":1}], and element 1 is the object.
        JSONArray args = JSON.parseArray("[" + js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')) + "]");
        return JSON.parseObject(args.getString(1));
    }
}
