/*
 * Tests the image features the page reaches through the bridge: picking images with the selector
 * and uploading them, taking a photo from the selector, compressing files, previewing URLs and
 * saving images. Before each test a fresh ShopApiServer starts on a free port, and a shop screen
 * opens with its url pointing at that server, so uploads and /files/ downloads go there. Storage
 * permissions are granted up front. Fixture images come from png(), which writes seeded random
 * pixels to a plain file; mediaImage() places them in the media store so the selector lists them.
 */
package com.valvoza.shop.webcore.jssdk.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.tools.xeshop.ShopTestBase;
import com.tools.xeshop.XEShopActivity;
import com.valvoza.shop.webcore.jssdk.image.compress.CompressListener;
import com.valvoza.shop.webcore.jssdk.image.compress.ImageCompressor;
import com.valvoza.shop.webcore.jssdk.image.imageselector.ImageSelectorActivity;
import com.valvoza.shop.webcore.jssdk.image.preview.MoreImageShowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import shopapi.ShopApiServer;

public class ImageTest extends ShopTestBase {
    /**
     * Started before each test and stopped after it. origin() gives its base URL.
     */
    private ShopApiServer server;
    private XEShopActivity screen;

    @Before
    public void openShop() throws Exception {
        // Port 0 lets the system choose a free port. The server serves files from cache/server, so
        // a test can drop a file there to have it served under /files/.
        server = new ShopApiServer(0, new File(host.getCacheDir(), "server"));
        screen = openPage("{title:'',color:'#000000',btncolor:'white',url:'" + server.origin() + "/shop'}").get();
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A PNG of random pixels: about 4 bytes a pixel. */
    private static File png(File file, int side) throws IOException {
        // ARGB_8888 uses 4 bytes a pixel, so a 300-pixel side holds 300 × 300 × 4 = 360,000 bytes.
        // Random pixels keep PNG from shrinking that much.
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        // Seeding with the side length makes each size give the same pixels on every run.
        Random random = new Random(side);
        int[] pixels = new int[side * side];
        for (int i = 0; i < pixels.length; i++) {
            // OR-ing in 0xFF000000 sets full alpha, so every pixel is opaque and only the colour
            // bits are random.
            pixels[i] = random.nextInt() | 0xFF000000;
        }
        bitmap.setPixels(pixels, 0, side, 0, 0, side, side);
        // Creates folders such as cache/server before the write.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A PNG in the device's media store. */
    private void mediaImage(String name, int side) throws IOException {
        // Inserts a media row, then reads back its DATA column, the file path the store assigned,
        // and writes the PNG there so the row points at a real file.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri uri = screen.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor cursor = screen.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            // The row was just inserted, so moveToFirst finds it. The path is column 0 of the
            // one-column projection.
            cursor.moveToFirst();
            png(new File(cursor.getString(0)), side);
        }
    }

    @Test
    public void chooseImageUploadsEachPickAndRepliesOnceWithAllUrls() throws Exception {
        // Three images, one more than the count of 2 requested, so the selector's limit can be
        // hit.
        mediaImage("big.png", 300);
        mediaImage("small.png", 20);
        mediaImage("third.png", 10);
        callNative(screen, "chooseImage", "{count:2}");
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        // 1003 is the selector's request code. The direct onActivityResult calls in another test
        // use the same code.
        assertEquals(1003, started.requestCode);
        ImageSelectorActivity selector = Robolectric.buildActivity(ImageSelectorActivity.class, started.intent).setup().get();
        // Views are reached by position: the content root's child 0 is a bar, and child 1 is the
        // grid.
        ViewGroup root = (ViewGroup) ((ViewGroup) selector.findViewById(android.R.id.content)).getChildAt(0);
        GridView grid = (GridView) root.getChildAt(1);
        // Clicks start at position 1 because position 0 is the camera item. With a limit of 2, the
        // third click must be refused with the limit toast.
        for (int position = 1; position <= 3; position++) {
            grid.performItemClick(null, position, position);
        }
        assertEquals("最多选择2张", ShadowToast.getTextOfLatestToast());
        ((ViewGroup) root.getChildAt(0)).getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());

        // Hands the selector's result back to the shop screen, as the system would. The uploads
        // follow, so the test waits for the page reply.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        waitFor(() -> shadowWeb(screen).getLastEvaluatedJavascript() != null);
        JSONObject reply = lastToPage(screen);
        assertEquals(0, reply.getIntValue("code"));
        // Only two picks were accepted, so the single reply holds two URLs on the server's /files/
        // path.
        assertEquals(2, reply.getJSONArray("imgUrl").size());
        assertTrue(reply.getJSONArray("imgUrl").getString(0).startsWith(server.origin() + "/files/"));
    }

    @Test
    public void theSelectorsCameraPhotoIsPickedAtOnce() {
        callNative(screen, "chooseImage", "{count:1}");
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        ImageSelectorActivity selector = Robolectric.buildActivity(ImageSelectorActivity.class, intent).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) selector.findViewById(android.R.id.content)).getChildAt(0);
        ((GridView) root.getChildAt(1)).performItemClick(null, 0, 0);
        Intent camera = shadowOf(selector).getNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo's output Uri must use the app's own FileProvider authority: the package name
        // plus .shopsdk.fileprovider.
        assertEquals(selector.getPackageName() + ".shopsdk.fileprovider", output.getAuthority());
        // A camera result with no data intent is enough. The selector must return its own output
        // path as the single pick.
        shadowOf(selector).receiveResult(camera, Activity.RESULT_OK, null);
        String photo = shadowOf(selector).getResultIntent().getStringArrayListExtra("select_result").get(0);
        assertTrue(photo.startsWith(Environment.getExternalStorageDirectory() + "/shopSdk/camera/"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void failedPicksGiveErrorRepliesAnEmptySelectionNoneAndTheNextPickStartsAfresh() throws Exception {
        MockWebServer api = new MockWebServer();
        // Upload answers are given in order: u1, then code 5 after a 300 ms delay, then u2. The
        // delay brings the failure after u1 is answered, so the later reply of only u2 shows that
        // the earlier u1 was not kept.
        api.enqueue(new MockResponse().setBody("{\"code\":0,\"data\":\"u1\"}"));
        api.enqueue(new MockResponse().setBody("{\"code\":5}").setHeadersDelay(300, TimeUnit.MILLISECONDS));
        api.enqueue(new MockResponse().setBody("{\"code\":0,\"data\":\"u2\"}"));
        // Reopens the screen against the mock server, so uploads go there and not to
        // ShopApiServer.
        screen = openPage("{title:'',color:'#000000',btncolor:'white',url:'" + api.url("/shop") + "'}").get();
        callNative(screen, "chooseImage", "{count:1}");
        // An empty selection and then a cancelled result: neither may send anything to the page.
        pick();
        XEShopActivity.valvoZaWeb.onActivityResult(1003, Activity.RESULT_CANCELED, null);
        assertNull(shadowWeb(screen).getLastEvaluatedJavascript());

        String a = png(new File(screen.getCacheDir(), "a.png"), 8).getPath();
        pick(a, png(new File(screen.getCacheDir(), "b.png"), 8).getPath());
        waitFor(() -> shadowWeb(screen).getLastEvaluatedJavascript() != null);
        assertEquals(-1, lastToPage(screen).getIntValue("code"));
        // When one of the two uploads fails, the whole pick replies -1, with the failing body as
        // msg.
        assertEquals("{\"code\":5}", lastToPage(screen).getString("msg"));

        File notAnImage = new File(screen.getCacheDir(), "d.png");
        // 200 KB of zero bytes under a .png name, which cannot decode as an image.
        Files.write(notAnImage.toPath(), new byte[200 * 1024]);
        pick(notAnImage.getPath());
        // String.valueOf turns a missing msg into "null", so polling does not throw before the
        // reply arrives.
        waitFor(() -> String.valueOf(lastToPage(screen).getString("msg")).startsWith("not an image"));
        pick(a);
        waitFor(() -> lastToPage(screen).containsKey("imgUrl"));
        // The fresh pick gets only the third answer, u2.
        assertEquals("[\"u2\"]", lastToPage(screen).getJSONArray("imgUrl").toJSONString());
        api.shutdown();
    }

    /**
     * Delivers a selector result straight to the static web screen, skipping the selector UI. The
     * paths go in the select_result extra that the selector itself fills.
     */
    private static void pick(String... paths) {
        XEShopActivity.valvoZaWeb.onActivityResult(1003, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", new ArrayList<>(Arrays.asList(paths))));
    }

    @Test
    public void theCompressorShrinksOnlyLargeFilesTheFilterAccepts() throws Exception {
        File big = png(new File(screen.getCacheDir(), "big.png"), 300);
        File gif = png(new File(screen.getCacheDir(), "big.gif"), 300);
        // By the png() estimate the 300-pixel files are about 360 KB and the 20-pixel one about
        // 1.6 KB. With ignoreSize(100), only the large files are candidates for compression.
        File small = png(new File(screen.getCacheDir(), "small.png"), 20);
        File[] results = new File[3];
        File[] inputs = {big, gif, small};
        for (int i = 0; i < 3; i++) {
            final int index = i;
            // The filter rejects paths ending in .gif, so big.gif must pass through unchanged
            // despite its size.
            ImageCompressor.with(screen).load(inputs[i]).ignoreSize(100).filter(path -> !path.endsWith(".gif"))
                    .setListener(new CompressListener() {
                        public void onStart() {
                        }

                        public void onSuccess(File file) {
                            results[index] = file;
                        }

                        public void onError(Throwable e) {
                        }
                    }).launch();
        }
        waitFor(() -> results[2] != null);
        assertNotEquals(big, results[0]);
        assertTrue(results[0].length() < big.length());
        // The shrunk file keeps its 300-pixel width, so the size drop comes from re-encoding
        // rather than scaling.
        assertEquals(300, BitmapFactory.decodeFile(results[0].getPath()).getWidth());
        // assertSame: a skipped file must come back as the same File object, not a copy.
        assertSame(gif, results[1]);
        assertSame(small, results[2]);
    }

    @Test
    public void previewImageOpensThePreviewAtCurrent() throws Exception {
        String[] urls = {server.origin() + "/files/a.png", server.origin() + "/files/b.png"};
        // Only b.png is placed in the server folder, because current points at b and that page is
        // the one checked for a loaded image.
        png(new File(host.getCacheDir(), "server/b.png"), 16);
        // current matches urls[1], so the preview must open at item 1.
        callNative(screen, "previewImage", "{urls:['" + urls[0] + "','" + urls[1] + "'],current:'" + urls[1] + "'}");
        assertEquals(0, lastToPage(screen).getIntValue("code"));
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Arrays.asList(urls), intent.getStringArrayListExtra("images"));
        ViewPager pager = (ViewPager) ((ViewGroup) Robolectric.buildActivity(MoreImageShowActivity.class, intent).setup().get()
                .findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, pager.getCurrentItem());
        waitFor(() -> ((ImageView) pager.getChildAt(1)).getDrawable() != null);

        // A current that is not in the list falls back to item 0.
        callNative(screen, "previewImage", "{urls:['" + urls[0] + "'],current:'elsewhere'}");
        assertEquals(0, shadowOf(screen).getNextStartedActivity().getIntExtra("current_item", -1));
        // Without urls, the handler must reply -1.
        callNative(screen, "previewImage", "{current:'elsewhere'}");
        assertEquals(-1, lastToPage(screen).getIntValue("code"));
    }

    @Test
    public void saveImageWritesBase64DataAndDownloadedUrlsUnderShopSdkImage() throws Exception {
        // Written into the server folder, so the same bytes are later served as /files/c.png.
        byte[] data = Files.readAllBytes(png(new File(host.getCacheDir(), "server/c.png"), 12).toPath());
        // A data URL: the prefix, then NO_WRAP base64, which keeps the value on one line inside
        // the JSON string.
        callNative(screen, "saveImage", "{imagePath:'data:image/png;base64," + Base64.encodeToString(data, Base64.NO_WRAP) + "'}");
        assertEquals(0, lastToPage(screen).getIntValue("code"));
        // The saved path is taken from the media scanner record, which the handler is expected to
        // fill.
        String saved = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
        assertTrue(saved.startsWith(Environment.getExternalStorageDirectory() + "/shopSdk/image/"));
        // The bytes must match exactly, so base64 data is written as decoded, not re-encoded.
        assertArrayEquals(data, Files.readAllBytes(new File(saved).toPath()));

        // Removes the file and clears the scanner record, so the URL case below is checked on its
        // own.
        new File(saved).delete();
        ShadowMediaScannerConnection.reset();
        callNative(screen, "saveImage", "{imagePath:'" + server.origin() + "/files/c.png'}");
        waitFor(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        Bitmap downloaded = BitmapFactory.decodeFile(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertNotNull(downloaded);
        // The downloaded file must decode with the 12-pixel width it was written with.
        assertEquals(12, downloaded.getWidth());
        assertEquals(0, lastToPage(screen).getIntValue("code"));

        callNative(screen, "saveImage", "{imagePath:'" + server.origin() + "/files/missing.png'}");
        // ShopApiServer answers 404 for a missing file, and that must end in a -1 reply.
        waitFor(() -> lastToPage(screen).getIntValue("code") == -1);
        // An empty base64 payload must fail at once, with no waiting.
        callNative(screen, "saveImage", "{imagePath:'data:image/png;base64,'}");
        assertEquals(-1, lastToPage(screen).getIntValue("code"));
    }
}
