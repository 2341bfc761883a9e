/*
 * Exercises the module's JavaScript-facing methods against a Robolectric host: opening and closing
 * the shop screen, setting and clearing the login cookie, and passing page events to the listener.
 * Each test drives the module through ShopTestBase helpers, then checks the started intent, the
 * screen's finishing state, the CookieManager, the web view's reload count or the recorded events
 * list. Most tests call openPage() first, because login, logout and closePage act on the screen
 * that is open.
 */
package com.tools.xeshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;

import com.valvoza.shop.webcore.jssdk.AppContextHolder;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class XEShopModuleTest extends ShopTestBase {

    @Test
    public void initKeepsTheApplicationContext() {
        // assertSame checks identity: the holder must keep the very application context object,
        // not the host activity or an equal copy.
        assertSame(host.getApplicationContext(), AppContextHolder.context);
    }

    @Test
    public void openPageStartsTheScreenWithTheOptions() {
        // The options use unquoted keys and single quotes. url and btncolor are expected to reach
        // the screen unchanged as intent extras.
        module.openPage(options("{title:'T',color:'#000000',bgcolor:'#FFFFFF',btncolor:'black',url:'http://localhost/a'}"), null);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // 8888 is the request code the module is expected to start the screen with, so a change in
        // the module must be mirrored here.
        assertEquals(8888, started.requestCode);
        assertEquals(XEShopActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("http://localhost/a", started.intent.getStringExtra("url"));
        assertEquals("black", started.intent.getStringExtra("btncolor"));
        // isopenactivity is a static flag shared by every module instance, and openPage must raise
        // it.
        assertTrue(XEShopModule.isopenactivity);
    }

    @Test
    public void closePageFinishesTheOpenScreenOnly() {
        // Called with no screen open, closePage must not throw. It must also not finish the screen
        // that is opened next.
        module.closePage(null, null);
        ActivityController<XEShopActivity> screen = openPage();
        assertFalse(screen.get().isFinishing());
        module.closePage(null, null);
        assertTrue(screen.get().isFinishing());
        // Closing must lower the static flag that openPage raised.
        assertFalse(XEShopModule.isopenactivity);
    }

    @Test
    public void closePageClosesAScreenThatCameBackFromTheBackground() {
        ActivityController<XEShopActivity> screen = openPage();
        // Takes the screen through pause, stop, restart and resume, as when the app comes back
        // from the background. closePage must still reach and finish it.
        screen.pause().stop().restart().resume();
        module.closePage(null, null);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void loginAndLogoutBeforeAnyScreenDoNothing() {
        // Clears the static screen reference so that no screen from an earlier test is seen. With
        // it null, login and logout must report no event.
        XEShopActivity.valvoZaWeb = null;
        module.login(options("{key:'token',value:'abc'}"), null);
        module.logout(null, null);
        assertTrue(events.isEmpty());
    }

    @Test
    public void loginSetsTheTokenWithTheIdsAndReportsSuccess() {
        ActivityController<XEShopActivity> screen = openPage();
        module.login(options("{key:'token',value:'abc'}"), null);
        idle();
        String cookie = CookieManager.getInstance().getCookie("http://localhost/shop");
        // The cookie itself is the failure message, so a mismatch shows what was set. Besides the
        // token, the cookie must carry app_id and client_id.
        assertTrue(cookie, cookie.contains("token=abc") && cookie.contains("app_id=app1") && cookie.contains("client_id=client1"));
        // Login must reload the page exactly once.
        assertEquals(1, shadowWeb(screen.get()).getReloadInvocations());
        assertEquals("onSuccess", events.get(0).getString("eventType"));
    }

    @Test
    public void logoutClearsTheToken() {
        ActivityController<XEShopActivity> screen = openPage();
        module.login(options("{key:'token',value:'abc'}"), null);
        module.logout(null, null);
        assertFalse(CookieManager.getInstance().getCookie("http://localhost/shop").contains("abc"));
        // Login and logout each reload the page once, so the count is 2.
        assertEquals(2, shadowWeb(screen.get()).getReloadInvocations());
    }

    @Test
    public void theListenerGetsEveryPageEvent() {
        ActivityController<XEShopActivity> screen = openPage();
        callNative(screen.get(), "share", "{}");
        callNative(screen.get(), "login", "{}");
        // An unknown name must produce no event, so only two of the three calls reach the
        // listener.
        callNative(screen.get(), "unknown", "{}");
        assertEquals(2, events.size());
        assertEquals("onShare", events.get(0).getString("eventType"));
        // onShare carries no result, while onLogin carries the page's url.
        assertNull(events.get(0).get("result"));
        assertEquals("onLogin", events.get(1).getString("eventType"));
        assertEquals("http://localhost/shop", events.get(1).getJSONObject("result").getString("url"));
    }
}
