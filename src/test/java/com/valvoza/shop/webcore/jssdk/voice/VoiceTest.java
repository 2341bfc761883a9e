/*
 * Tests recording, playback, cleanup and upload of voice clips through the bridge, against
 * Robolectric's media shadows and a ShopApiServer. Before each test, the VoiceManager singleton is
 * cleared by reflection so no recorder or player state carries over. Each media source is also
 * given a 1000 ms duration, and storage and audio permissions are granted. Tests advance the main
 * looper's clock with idleFor to reach the end of playback and the one-minute recording limit, and
 * read results from the screen's last reply to the page.
 */
package com.valvoza.shop.webcore.jssdk.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.tools.xeshop.ShopTestBase;
import com.tools.xeshop.XEShopActivity;
import com.valvoza.shop.webcore.jssdk.voice.handler.UploadVoiceHandler;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import shopapi.ShopApiServer;

public class VoiceTest extends ShopTestBase {
    /**
     * Granted together before each test. One test then denies RECORD_AUDIO to follow the
     * permission request path.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
    private ShopApiServer server;
    private XEShopActivity screen;

    @Before
    public void openShop() throws Exception {
        // Nulls the static instance, so getInstance builds a new manager for this test's screen.
        ReflectionHelpers.setStaticField(VoiceManager.class, "instance", null);
        // Every source plays for 1000 ms from position 0, so a 2-second idle runs past the end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        server = new ShopApiServer(0, new File(host.getCacheDir(), "server"));
        screen = openPage("{title:'',color:'#000000',btncolor:'white',url:'" + server.origin() + "/shop'}").get();
        shadowOf(screen.getApplication()).grantPermissions(PERMISSIONS);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Starts a recording and stops it at once. The stop reply's localId is the clip's file path,
     * which later calls use.
     */
    private String record() {
        callNative(screen, "startRecord", "{}");
        callNative(screen, "stopRecord", "{}");
        return lastToPage(screen).getString("localId");
    }

    @Test
    public void recordPauseAndStopGiveTheLocalIdOfAFile() {
        callNative(screen, "startRecord", "{}");
        assertEquals(0, lastToPage(screen).getIntValue("code"));
        assertTrue(VoiceManager.getInstance(screen).isRecording());
        callNative(screen, "pauseRecord", "{}");
        assertEquals(0, lastToPage(screen).getIntValue("code"));
        // Pausing must show exactly this toast.
        assertEquals("已暂停录音", ShadowToast.getTextOfLatestToast());
        callNative(screen, "stopRecord", "{}");
        File recording = new File(lastToPage(screen).getString("localId"));
        assertTrue(recording.isFile());
        // The clip must be saved directly in the manager's cacheDir.
        assertEquals(new File(VoiceManager.cacheDir), recording.getParentFile());
        assertFalse(VoiceManager.getInstance(screen).isRecording());
    }

    @Test
    public void startRecordAsksForMissingPermissions() {
        // With audio denied, startRecord must first show a dialog, and its positive button must
        // lead to a system permission request.
        shadowOf(screen.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        callNative(screen, "startRecord", "{}");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Answers the request by hand with three grants, as if the user agreed. Recording must
        // then start and reply success.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(VoiceManager.getInstance(screen).isRecording());
        assertEquals(0, lastToPage(screen).getIntValue("code"));
    }

    @Test
    public void playPauseStopAndThePlayEndPush() {
        String localId = record();
        callNative(screen, "playVoice", "{localId:'" + localId + "'}");
        assertTrue(VoiceManager.getInstance(screen).isPlaying());
        callNative(screen, "pauseVoice", "{}");
        // Pausing must stop playback.
        assertFalse(VoiceManager.getInstance(screen).isPlaying());
        callNative(screen, "playVoice", "{localId:'" + localId + "'}");
        // Two seconds pass the 1000 ms clip, so completion must push onVoicePlayEnd with the
        // clip's localId.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowWeb(screen).getLastEvaluatedJavascript().contains("onVoicePlayEnd"));
        assertEquals(localId, lastToPage(screen).getString("localId"));

        callNative(screen, "playVoice", "{localId:'" + localId + "'}");
        callNative(screen, "stopVoice", "{}");
        assertFalse(VoiceManager.getInstance(screen).isPlaying());
        assertEquals(0, lastToPage(screen).getIntValue("code"));
    }

    @Test
    public void playWhileRecordingIsRefused() {
        String localId = record();
        // Starts recording again without stopping, so the play call arrives while recording and
        // must be refused with a toast.
        callNative(screen, "startRecord", "{}");
        callNative(screen, "playVoice", "{localId:'" + localId + "'}");
        assertFalse(VoiceManager.getInstance(screen).isPlaying());
        assertEquals("您在录音中，暂不能播放", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cleanAllVoiceDeletesTheRecordings() {
        File recording = new File(record());
        callNative(screen, "cleanAllVoice", "{}");
        assertFalse(recording.exists());
        assertEquals(0, lastToPage(screen).getIntValue("code"));
    }

    @Test
    public void aMinuteOfRecordingStopsAndPushesRecordEnd() {
        callNative(screen, "startRecord", "{}");
        // 61 seconds passes the one-minute limit. The manager must stop on its own, push
        // onVoiceRecordEnd with its localId, and toast the length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(VoiceManager.getInstance(screen).isRecording());
        assertTrue(shadowWeb(screen).getLastEvaluatedJavascript().contains("onVoiceRecordEnd"));
        assertEquals(VoiceManager.getInstance(screen).getLocalId(), lastToPage(screen).getString("localId"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("strLength: 1分钟0秒"));
    }

    @Test
    public void uploadVoiceReturnsTheServersAudioUrl() throws Exception {
        String localId = record();
        // Overwrites the clip with known bytes, so the served copy can be compared with them.
        Files.write(new File(localId).toPath(), "voice".getBytes());
        callNative(screen, "uploadVoice", "{localId:'" + localId + "'}");
        waitFor(() -> lastToPage(screen).containsKey("audioUrl"));
        String audioUrl = lastToPage(screen).getString("audioUrl");
        assertTrue(audioUrl.startsWith(server.origin() + "/files/"));
        // Fetches the returned URL to check that the server stored exactly these bytes.
        assertEquals("voice", new String(new URL(audioUrl).openStream().readAllBytes()));

        // A localId that climbs out of the clip folder with .. must be refused with the
        // invalid-localId message.
        callNative(screen, "uploadVoice", "{localId:'" + localId + "/../../x'}");
        assertEquals("无效的localId", lastToPage(screen).getString("msg"));
        // An empty localId must give the toast rather than an upload.
        callNative(screen, "uploadVoice", "{localId:''}");
        assertEquals("未发现localId上传url", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachUploadAnswersItsOwnCall() throws Exception {
        String localId = record();
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        // Two calls on one handler object, each with its own callback. Each callback must get
        // exactly one answer, so replies are neither shared nor swapped.
        UploadVoiceHandler handler = new UploadVoiceHandler(screen);
        handler.handle("{localId:'" + localId + "'}", first::add);
        handler.handle("{localId:'" + localId + "'}", second::add);
        waitFor(() -> first.size() + second.size() == 2);
        assertEquals(1, first.size());
    }

    @Test
    public void aNonZeroServerCodeIsAnError() throws Exception {
        MockWebServer api = new MockWebServer();
        // A 200 response whose body has code 3 must still count as a failure, with the whole body
        // returned as msg.
        api.enqueue(new MockResponse().setBody("{\"code\":3,\"msg\":\"refused\"}"));
        screen = openPage("{title:'',color:'#000000',btncolor:'white',url:'" + api.url("/shop") + "'}").get();
        // Logs in first so the token cookie exists. The upload request must carry it.
        module.login(options("{key:'token',value:'abc'}"), null);
        callNative(screen, "uploadVoice", "{localId:'" + record() + "'}");
        waitFor(() -> lastToPage(screen).getIntValue("code") != 0);
        assertEquals("{\"code\":3,\"msg\":\"refused\"}", lastToPage(screen).getString("msg"));
        // takeRequest returns the first request the mock server received, which is the upload.
        assertTrue(api.takeRequest().getHeader("Cookie").contains("token=abc"));
        api.shutdown();
    }
}
