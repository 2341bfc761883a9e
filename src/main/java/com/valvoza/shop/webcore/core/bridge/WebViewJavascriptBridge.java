package com.valvoza.shop.webcore.core.bridge;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.valvoza.shop.webcore.jssdk.base.BaseHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The page's bridge to native code. The page calls
 * {@code ValvoZaBridge.callNative(name, data, callbackId)}; a handler's reply reaches
 * {@code window.onValvoZaReply(callbackId, reply)}, and callHandler sends
 * {@code window.onValvoZaEvent(name, data)} to the page.
 */
public class WebViewJavascriptBridge {
    public static final String INTERFACE_NAME = "ValvoZaBridge";
    private static final String TAG = "WebViewJavascriptBridge";

    private final WebView webView;
    private final JsBridgeListener eventListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * dispatch reads this map only on the main thread, through mainHandler.
     */
    private final Map<String, BaseHandler> handlers = new HashMap<>();

    /**
     * Page calls named "share" and "login" go to eventListener as events 1 and 2.
     */
    public WebViewJavascriptBridge(WebView webView, JsBridgeListener eventListener) {
        this.webView = webView;
        this.eventListener = eventListener;
        // Pages loaded after this call see the object; only its @JavascriptInterface methods are
        // callable.
        webView.addJavascriptInterface(this, INTERFACE_NAME);
    }

    public void registerHandler(BaseHandler handler) {
        handlers.put(handler.getName(), handler);
    }

    /**
     * Called by the page on a binder thread; the call is handled on the main thread.
     */
    @JavascriptInterface
    public void callNative(final String name, final String data, final String callbackId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dispatch(name, data, callbackId);
            }
        });
    }

    private void dispatch(String name, String data, final String callbackId) {
        // share and login are checked before the handlers, so a handler registered under either
        // name is never reached.
        if ("share".equals(name)) {
            eventListener.onJsInteract(1, new JsCallbackResponse(data));
        } else if ("login".equals(name)) {
            eventListener.onJsInteract(2, new JsCallbackResponse(data));
        } else if (handlers.containsKey(name)) {
            handlers.get(name).handle(data, new CallBackFunction() {
                @Override
                public void onCallBack(String reply) {
                    // quote makes both values JS string literals, so quotes or newlines in a reply
                    // can't break the script.
                    evaluate("window.onValvoZaReply && onValvoZaReply(" + JSONObject.quote(callbackId) + ","
                            + JSONObject.quote(reply) + ")", null);
                }
            });
        } else {
            // Nothing replies, so the page's callback for this id never fires.
            Log.w(TAG, "no handler for " + name);
        }
    }

    /**
     * Sends a named event with its data to the page; callback, when given, gets what the page's
     * function returned, as JSON.
     */
    public void callHandler(String name, String data, final CallBackFunction callback) {
        evaluate("window.onValvoZaEvent && onValvoZaEvent(" + JSONObject.quote(name) + ","
                + JSONObject.quote(data) + ")", callback);
    }

    private void evaluate(String script, final CallBackFunction callback) {
        // evaluateJavascript must run on the main thread, so callHandler must be called there too.
        webView.evaluateJavascript(script, callback == null ? null : new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // The script's result as JSON; when the page has no such function the guard yields
                // undefined, which arrives as "null".
                callback.onCallBack(value);
            }
        });
    }
}
