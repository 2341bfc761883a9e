/*
 * Wraps an Android WebView as the shop page. Static init keeps the app and client ids and opens
 * the settings store; with(activity) then returns a Builder whose buildWeb adds the WebView, and
 * optionally a progress strip, to the given parent, creates the JS bridge and registers the native
 * handlers on it. loadUrl records the page's origin in the settings store and loads the page.
 * Bridge events, title changes and sync all go through notifyListener to one optional
 * JsBridgeListener. init must run before loadUrl, which writes to the store init opens. The host
 * forwards lifecycle calls, back keys and onActivityResult so image and file choices get back to
 * the page.
 */
package com.valvoza.shop.webcore.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.valvoza.shop.webcore.core.bridge.JsBridgeListener;
import com.valvoza.shop.webcore.core.bridge.JsCallbackResponse;
import com.valvoza.shop.webcore.core.bridge.WebViewJavascriptBridge;
import com.valvoza.shop.webcore.core.config.ConfigUtils;
import com.valvoza.shop.webcore.jssdk.AppContextHolder;
import com.valvoza.shop.webcore.jssdk.base.BaseHandler;
import com.valvoza.shop.webcore.jssdk.handler.ApiConfig;
import com.valvoza.shop.webcore.jssdk.handler.CloseWindowHandler;
import com.valvoza.shop.webcore.jssdk.handler.NetworkTypeHandler;
import com.valvoza.shop.webcore.jssdk.handler.SystemInfoHandler;
import com.valvoza.shop.webcore.jssdk.http.handler.DownloadImageHandler;
import com.valvoza.shop.webcore.jssdk.http.handler.DownloadVoiceHandler;
import com.valvoza.shop.webcore.jssdk.image.bridge.ChooseImageHandler;
import com.valvoza.shop.webcore.jssdk.image.bridge.PreviewImageHandler;
import com.valvoza.shop.webcore.jssdk.image.bridge.SaveImageHandler;
import com.valvoza.shop.webcore.jssdk.voice.handler.CleanAllVoiceHandler;
import com.valvoza.shop.webcore.jssdk.voice.handler.OnVoicePlayEndHandler;
import com.valvoza.shop.webcore.jssdk.voice.handler.OnVoiceRecordEndHandler;
import com.valvoza.shop.webcore.jssdk.voice.handler.PauseRecordHandler;
import com.valvoza.shop.webcore.jssdk.voice.handler.PauseVoiceHandler;
import com.valvoza.shop.webcore.jssdk.voice.handler.PlayVoiceHandler;
import com.valvoza.shop.webcore.jssdk.voice.handler.StartRecordHandler;
import com.valvoza.shop.webcore.jssdk.voice.handler.StopRecordHandler;
import com.valvoza.shop.webcore.jssdk.voice.handler.StopVoiceHandler;
import com.valvoza.shop.webcore.jssdk.voice.handler.UploadVoiceHandler;

/**
 * The shop web view: set up once with init, then built into a screen with
 * {@code with(activity)...buildWeb().loadUrl(url)}.
 */
public class ValvoZaWeb {

    /**
     * Only stored and logged; pages always load in the android.webkit WebView built by the
     * constructor.
     */
    public enum WebViewType {
        /**
         * The X5 engine; the system WebView stands in for it.
         */
        X5
    }

    /**
     * Request code of the page's file picker (an {@code <input type=file>}).
     */
    public static final int FILE_CHOOSER_REQUEST = 1001;
    /**
     * Request code of chooseImage's image selector.
     */
    public static final int IMAGE_SELECTOR_REQUEST = 1003;
    private static final String TAG = "ValvoZaWeb";

    /**
     * Set by init and shared by every screen; sync writes both ids as cookies.
     */
    private static String appId;
    private static String clientId;
    private static WebViewType webViewType;
    /**
     * Off by default, so log prints nothing until isOpenLog(true).
     */
    private static boolean openLog;
    /**
     * The synced login; static like the cookie it set, so a logout reaches it from a later screen.
     */
    private static XEToken token;

    private final Activity activity;
    private final WebView webView;
    private final ProgressBar indicator;
    private final WebViewJavascriptBridge bridge;
    private final ChooseImageHandler chooseImageHandler;
    /**
     * Null until setJsBridgeListener; events before then are only logged.
     */
    private JsBridgeListener jsBridgeListener;
    /**
     * The page's pending file-chooser answer; at most one is held, and it is cleared once
     * answered.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * The URL given to loadUrl, used as the cookie URL by sync and syncNot.
     */
    private String url;

    public static void init(Context context, String appId, String clientId, WebViewType type) {
        // The application context outlives any single screen, so the static holder doesn't keep an
        // activity alive.
        AppContextHolder.context = context.getApplicationContext();
        ValvoZaWeb.appId = appId;
        ValvoZaWeb.clientId = clientId;
        webViewType = type;
        // the settings store that the upload handlers open by the same name
        ConfigUtils.init(AppContextHolder.context, "XIAO_E_SDK");
        log("init " + appId + " " + clientId + " " + type);
    }

    public static void isOpenLog(boolean open) {
        openLog = open;
    }

    static void log(String msg) {
        if (openLog) {
            Log.d(TAG, msg);
        }
    }

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    /**
     * setWebParent is required before buildWeb, since the constructor adds the WebView to that
     * parent.
     */
    public static class Builder {
        private final Activity activity;
        private ViewGroup parent;
        private ViewGroup.LayoutParams params;
        private boolean defaultUI;
        private Integer indicatorColor;

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setWebParent(ViewGroup parent, ViewGroup.LayoutParams params) {
            this.parent = parent;
            this.params = params;
            return this;
        }

        /**
         * Page titles, load progress and the page's file picker.
         */
        public Builder useDefaultUI() {
            defaultUI = true;
            return this;
        }

        /**
         * A thin progress bar in this colour along the top of the page.
         */
        public Builder useDefaultTopIndicator(int color) {
            indicatorColor = color;
            return this;
        }

        public ValvoZaWeb buildWeb() {
            return new ValvoZaWeb(this);
        }
    }

    private ValvoZaWeb(Builder builder) {
        activity = builder.activity;
        webView = new WebView(activity);
        WebSettings settings = webView.getSettings();
        // The bridge's page calls need JavaScript, and the shop page uses DOM storage.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        builder.parent.addView(webView, builder.params);
        if (builder.indicatorColor != null) {
            // Added after the WebView, so it comes later in the parent's child order.
            indicator = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            indicator.setProgressTintList(ColorStateList.valueOf(builder.indicatorColor));
            // 3 dp in pixels: at density 2.0 that is 6 px, at 2.75 it is 8 (8.25 truncated).
            int height = (int) (3 * activity.getResources().getDisplayMetrics().density);
            builder.parent.addView(indicator, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        } else {
            indicator = null;
        }
        // Without the default UI no WebChromeClient is set, so titles, progress and file pickers
        // never reach this class and the indicator is never updated.
        if (builder.defaultUI) {
            webView.setWebChromeClient(new ChromeClient());
        }
        // The page's share and login calls arrive here as events 1 and 2 and are passed on with
        // their data.
        bridge = new WebViewJavascriptBridge(webView, new JsBridgeListener() {
            @Override
            public void onJsInteract(int eventId, JsCallbackResponse response) {
                notifyListener(eventId, response.getResponseData());
            }
        });
        // Kept in a field because onActivityResult hands the image selector's answer to it.
        chooseImageHandler = new ChooseImageHandler(activity);
        // The two end handlers get the bridge so they can push events to the page later;
        // registration is keyed by name, so a later handler with the same name replaces an earlier
        // one.
        BaseHandler[] handlers = {chooseImageHandler, new PreviewImageHandler(activity), new SaveImageHandler(activity),
                new CloseWindowHandler(activity), new NetworkTypeHandler(), new SystemInfoHandler(),
                new DownloadImageHandler(activity), new DownloadVoiceHandler(activity),
                new StartRecordHandler(activity), new PauseRecordHandler(activity), new StopRecordHandler(activity),
                new PlayVoiceHandler(activity), new PauseVoiceHandler(activity), new StopVoiceHandler(activity),
                new CleanAllVoiceHandler(activity), new UploadVoiceHandler(activity),
                new OnVoicePlayEndHandler(activity, bridge), new OnVoiceRecordEndHandler(activity, bridge)};
        for (BaseHandler handler : handlers) {
            bridge.registerHandler(handler);
        }
    }

    public ValvoZaWeb loadUrl(String url) {
        this.url = url;
        log("load " + url + " in " + webViewType);
        Uri page = Uri.parse(url);
        // Each call overwrites the base, so the last page loaded decides what ApiConfig and
        // CookieHelper return.
        ConfigUtils.putString(ApiConfig.BASE_URL, page.getScheme() + "://" + page.getEncodedAuthority());
        webView.loadUrl(url);
        return this;
    }

    public void setJsBridgeListener(JsBridgeListener listener) {
        jsBridgeListener = listener;
    }

    /**
     * Every event, from the bridge, the chrome client or sync, passes here and is logged even when
     * no listener is set.
     */
    private void notifyListener(int eventId, String data) {
        log("event " + eventId + ": " + data);
        if (jsBridgeListener != null) {
            jsBridgeListener.onJsInteract(eventId, new JsCallbackResponse(data));
        }
    }

    public String getUrl() {
        // The WebView's current URL, which after navigation or a redirect can differ from the one
        // given to loadUrl.
        return webView.getUrl();
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    /**
     * Goes one step back in web history; false when there is none.
     */
    public boolean handlerBack() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * The back key walks web history while there is some.
     */
    public boolean handlerKeyEvent(int keyCode, KeyEvent event) {
        // Any other key, or back with no history left, returns false so the host handles it.
        return keyCode == KeyEvent.KEYCODE_BACK && handlerBack();
    }

    /**
     * Sets the login as a cookie of the loaded page, with the ids from init, reloads the page and
     * reports event 5.
     */
    public void sync(XEToken xeToken) {
        // Kept statically so syncNot on a later screen still knows which cookie name to empty.
        token = xeToken;
        CookieManager cookies = CookieManager.getInstance();
        // All three cookies go to the URL from loadUrl with path=/, so they are sent for every
        // path of that host.
        cookies.setCookie(url, token.key + "=" + token.value + "; path=/");
        cookies.setCookie(url, "app_id=" + appId + "; path=/");
        cookies.setCookie(url, "client_id=" + clientId + "; path=/");
        // Reloading makes the page's next requests carry the new cookies.
        webView.reload();
        // Event 5 carries the cookie name, not its value.
        notifyListener(5, token.key);
    }

    /**
     * Empties the synced login cookie and reloads the page.
     */
    public void syncNot() {
        // Without a synced token only the reload happens.
        if (token != null) {
            // An empty value under the same name and path replaces the login cookie; app_id and
            // client_id stay.
            CookieManager.getInstance().setCookie(url, token.key + "=; path=/");
            token = null;
        }
        webView.reload();
    }

    public void onResume() {
        webView.onResume();
    }

    public void onPause() {
        webView.onPause();
    }

    public void onDestroy() {
        webView.destroy();
    }

    /**
     * Hands the image selector's answer to chooseImage, and the file picker's back to the page.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The selector's answer goes to chooseImage whatever the result code, so data may be null.
        if (requestCode == IMAGE_SELECTOR_REQUEST) {
            chooseImageHandler.handleSelectResult(data);
        } else if (requestCode == FILE_CHOOSER_REQUEST && filePathCallback != null) {
            // Cancel or no data gives the page null, which closes its picker empty; clearing the
            // field keeps a later result from answering twice.
            Uri picked = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
            filePathCallback.onReceiveValue(picked == null ? null : new Uri[]{picked});
            filePathCallback = null;
        }
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (indicator != null) {
                indicator.setProgress(newProgress);
                // The strip shows while loading and hides once progress reaches 100.
                indicator.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // The page title is reported as event 4.
            notifyListener(4, title);
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            // A picker still pending is answered with null first, since the WebView expects every
            // callback to be answered once.
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }
            filePathCallback = callback;
            activity.startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST);
            // Returning true tells the WebView this client has taken over the chooser.
            return true;
        }
    }
}
