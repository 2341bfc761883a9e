/*
 * Drives XEShopModule under Robolectric the way a uni-app host would. It reads a JSON array of
 * calls and invokes each one by reflection with its options and a callback that prints what it
 * gets. After each call it checks whether an activity was started; a started intent becomes a live
 * XEShopActivity. The main looper is then drained so posted work runs, and a screen that has
 * finished is taken through pause, stop and destroy. The screen controller is the only state
 * carried from one call to the next.
 */
package com.tools.xeshop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Example, not a test: does the host's part under Robolectric (the Android host). It gives
 * XEShopModule a host activity's context, makes the calls listed in the JSON file named by
 * -Dcalls ([{"method": ..., "options": {...}}, ...]), starts the shop screen when the module
 * asks for it, and prints every result a JS callback receives.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        // The -Dcalls property wins; without it the path falls back to example/calls.json,
        // relative to the working directory.
        String file = System.getProperty("calls", "example/calls.json");
        JSONArray calls = JSON.parseArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        XEShopModule module = new XEShopModule();
        // The module reaches its host context through mUniSDKInstance, so this must be set before
        // the first call.
        module.mUniSDKInstance = new UniModule.Instance(host);
        ActivityController<XEShopActivity> screen = null;
        for (int i = 0; i < calls.size(); i++) {
            JSONObject call = calls.getJSONObject(i);
            final String name = call.getString("method");
            // A call without "options" gets an empty object, not null.
            JSONObject options = call.containsKey("options") ? call.getJSONObject("options") : new JSONObject();
            // Only a public method with exactly the (JSONObject, UniJSCallback) signature is
            // found; any other name throws NoSuchMethodException and ends the run.
            Method method = XEShopModule.class.getMethod(name, JSONObject.class, UniJSCallback.class);
            // Limits the run to methods that JS could reach through the annotation.
            if (!method.isAnnotationPresent(UniJSMethod.class)) {
                throw new IllegalArgumentException(name + " is not a JS method");
            }
            System.out.println("call " + name + " " + options);
            method.invoke(module, options, new UniJSCallback() {
                @Override
                public void invokeAndKeepAlive(Object data) {
                    System.out.println("callback of " + name + ": " + data);
                }
            });
            // getNextStartedActivity consumes the intent, so each start is seen once; null means
            // this call opened nothing.
            Intent started = shadowOf(host).getNextStartedActivity();
            if (started != null) {
                // setup drives the screen through create, start and resume with the module's own
                // intent, replacing any earlier controller.
                screen = Robolectric.buildActivity(XEShopActivity.class, started).setup();
                System.out.println("shop screen open at " + started.getStringExtra("url"));
            }
            // Idling runs work posted to the main looper, such as bridge dispatches and callbacks,
            // before the finishing check below.
            shadowOf(Looper.getMainLooper()).idle();
            // Only a screen that called finish is torn down; an open one stays for the next call.
            if (screen != null && screen.get().isFinishing()) {
                screen.pause().stop().destroy();
                screen = null;
                System.out.println("shop screen closed");
            }
        }
    }
}
