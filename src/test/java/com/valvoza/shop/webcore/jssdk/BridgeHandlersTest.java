/*
 * Tests the handlers the page reaches through callNative: closing the window, reporting network
 * type and system info, and downloading a file by serverId. Each test opens a shop screen, sends a
 * handler name with an argument string, and reads the handler's reply with lastToPage. The
 * download tests serve bodies from an okhttp MockWebServer. They then wait with waitFor for the
 * handler's toast instead of assuming the download is done when callNative returns.
 */
package com.valvoza.shop.webcore.jssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.tools.xeshop.ShopTestBase;
import com.tools.xeshop.XEShopActivity;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class BridgeHandlersTest extends ShopTestBase {

    @Test
    public void closeWindowFinishesTheScreenAndReplies() {
        XEShopActivity screen = openPage().get();
        callNative(screen, "closeWindow", "{}");
        assertTrue(screen.isFinishing());
        // Code 0 is the success reply. The failure cases in this class expect -1.
        assertEquals(0, lastToPage(screen).getIntValue("code"));
    }

    @Test
    public void getNetworkTypeRepliesTheConnectionsType() {
        XEShopActivity screen = openPage().get();
        ConnectivityManager manager = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes a connected Wi-Fi network the active one. Its TYPE_WIFI type must be reported as
        // "wifi".
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // getNetworkType gets an empty argument, so the handler must work without parsing one.
        callNative(screen, "getNetworkType", "");
        assertEquals("wifi", lastToPage(screen).getString("networkType"));

        // With no active network, the reply must be "none" rather than an error.
        shadowOf(manager).setActiveNetworkInfo(null);
        callNative(screen, "getNetworkType", "");
        assertEquals("none", lastToPage(screen).getString("networkType"));
    }

    @Test
    public void getSystemInfoRepliesBrandAndModel() {
        XEShopActivity screen = openPage().get();
        callNative(screen, "getSystemInfo", "");
        JSONObject reply = lastToPage(screen);
        assertEquals(0, reply.getIntValue("code"));
        assertEquals(Build.BRAND, reply.getString("brand"));
        assertEquals(Build.MODEL, reply.getString("model"));
    }

    @Test
    public void downloadsSaveServerIdIntoTheCacheAndToastThePath() throws Exception {
        XEShopActivity screen = openPage().get();
        MockWebServer server = new MockWebServer();
        // Both download handlers go through the same steps. Each enqueued response answers the
        // next request to the server.
        for (String name : new String[]{"downloadImage", "downloadVoice"}) {
            server.enqueue(new MockResponse().setBody(name + " body"));
            // serverId is a full URL here. The file is expected under the cache dir, named by the
            // last path segment: /files/downloadImage.bin gives cacheDir/downloadImage.bin.
            callNative(screen, name, "{serverId:'" + server.url("/files/" + name + ".bin") + "'}");
            File saved = new File(screen.getCacheDir(), name + ".bin");
            waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("success:"));
            // The toast text is "success:" followed by the saved file's absolute path, which must
            // also be the reply's localId.
            assertEquals("success:" + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
            assertEquals(name + " body", new String(Files.readAllBytes(saved.toPath())));
            assertEquals(saved.getAbsolutePath(), lastToPage(screen).getString("localId"));
        }
        server.shutdown();
    }

    @Test
    public void aFailedDownloadToastsAndRepliesTheError() throws Exception {
        XEShopActivity screen = openPage().get();
        MockWebServer server = new MockWebServer();
        // A 404 must leave no file behind and give a -1 reply. The toast is expected to contain
        // the status.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("not found"));
        callNative(screen, "downloadImage", "{serverId:'" + server.url("/missing.png") + "'}");
        waitFor(() -> ShadowToast.getTextOfLatestToast().contains("404"));
        assertEquals(-1, lastToPage(screen).getIntValue("code"));
        assertFalse(new File(screen.getCacheDir(), "missing.png").exists());
        // The URL is taken while the server runs. After shutdown nothing listens on that port, so
        // the next download must fail with a ConnectException named in the toast.
        String url = server.url("/gone.png").toString();
        server.shutdown();
        callNative(screen, "downloadImage", "{serverId:'" + url + "'}");
        waitFor(() -> ShadowToast.getTextOfLatestToast().contains("ConnectException"));
    }

    @Test
    public void aMalformedRequestDownloadsNothing() {
        XEShopActivity screen = openPage().get();
        callNative(screen, "downloadVoice", "not json");
        // shownToastCount counts every toast in the test, so a count of exactly 1 means the bad
        // argument was toasted once and no download followed.
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(new File(screen.getCacheDir(), "not json").exists());
        assertEquals(-1, lastToPage(screen).getIntValue("code"));
    }
}
