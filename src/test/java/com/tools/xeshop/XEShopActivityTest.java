/*
 * Robolectric tests for the shop screen opened through the module's openPage. They check that the
 * toolbar title and colours come from the options and that the arrow's colour follows btncolor.
 * They also check that the toolbar arrow and the back key step back through web history before
 * closing the screen. Finally, they check that a file-chooser result reaches the page while result
 * codes 6666 and 8888 are handled by the screen itself.
 */
package com.tools.xeshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class XEShopActivityTest extends ShopTestBase {

    @Test
    public void theToolbarShowsTheOptionsUntilAPageTitleReplacesIt() {
        XEShopActivity screen = openPage().get();
        TextView title = screen.findViewById(R.id.toolbar_title);
        assertEquals("Shop", title.getText().toString());
        assertEquals(Color.parseColor("#112233"), title.getCurrentTextColor());
        // bgcolor colours both the status bar and the toolbar.
        assertEquals(Color.parseColor("#FF5722"), screen.getWindow().getStatusBarColor());
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertEquals(Color.parseColor("#FF5722"), ((ColorDrawable) toolbar.getBackground()).getColor());
        // btncolor 'white' gives a white arrow.
        assertEquals(Color.WHITE, arrowColor(screen));

        // A title reported by the page replaces the title from the options.
        shadowWeb(screen).getWebChromeClient().onReceivedTitle(webView(screen), "Page title");
        assertEquals("Page title", title.getText().toString());
    }

    @Test
    public void anyButtonColourButWhiteGivesTheBlackArrow() {
        // 'White' with a capital letter still gives the black arrow, so only the exact value
        // 'white' turns it white.
        XEShopActivity screen = openPage("{title:'',color:'#000000',btncolor:'White',url:'http://localhost/'}").get();
        assertEquals(Color.BLACK, arrowColor(screen));
    }

    @Test
    public void withoutColourOptionsTheScreenOpensWithTheBlackArrow() {
        // With no colour options at all, the title still shows and the arrow defaults to black.
        XEShopActivity screen = openPage("{title:'Shop',url:'http://localhost/'}").get();
        assertEquals("Shop", ((TextView) screen.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(Color.BLACK, arrowColor(screen));
    }

    private static int arrowColor(XEShopActivity screen) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        Bitmap arrow = ((BitmapDrawable) toolbar.getNavigationIcon()).getBitmap();
        // Samples a point on the arrow's horizontal stroke; on a 24×24 icon that is pixel (14,
        // 12).
        return arrow.getPixel(arrow.getWidth() * 7 / 12, arrow.getHeight() / 2);
    }

    @Test
    public void theToolbarArrowWalksHistoryThenCloses() {
        XEShopActivity screen = openPage().get();
        // With two history entries, the first press goes back one step and leaves nothing more to
        // go back to, so the second press closes the screen.
        shadowWeb(screen).pushEntryToHistory("http://localhost/shop");
        shadowWeb(screen).pushEntryToHistory("http://localhost/item");
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(1, shadowWeb(screen).getGoBackInvocations());
        assertFalse(screen.isFinishing());
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theBackKeyWalksHistoryThenCloses() {
        XEShopActivity screen = openPage().get();
        shadowWeb(screen).pushEntryToHistory("http://localhost/shop");
        shadowWeb(screen).pushEntryToHistory("http://localhost/item");
        // onKeyDown consumes the back key while there is history to go back to.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowWeb(screen).getGoBackInvocations());
        // The second back press is sent as a down-up pair; it causes no further goBack and
        // finishes the screen.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowWeb(screen).getGoBackInvocations());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void resultsOf6666And8888AreTheScreensAndTheRestGoToThePage() {
        XEShopActivity screen = openPage().get();
        // A one-element holder that lets the lambda store the array the chooser hands back.
        Uri[][] picked = new Uri[1][];
        // Minimal chooser parameters whose createIntent returns an image picker intent.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        shadowWeb(screen).getWebChromeClient().onShowFileChooser(webView(screen),
                (ValueCallback<Uri[]>) value -> picked[0] = value, params);
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Answers the chooser request with RESULT_OK and a content uri; the page's callback
        // receives it as a one-element array.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertEquals(Uri.parse("content://media/1"), picked[0][0]);

        // The flag is true while the screen is open; setUpHost resets it to false before each
        // test.
        assertTrue(XEShopModule.isopenactivity);
        // Code 6666 clears the flag but leaves the screen open, while 8888 finishes it.
        screen.onActivityResult(6666, Activity.RESULT_OK, null);
        assertFalse(XEShopModule.isopenactivity);
        assertFalse(screen.isFinishing());
        screen.onActivityResult(8888, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
    }
}
