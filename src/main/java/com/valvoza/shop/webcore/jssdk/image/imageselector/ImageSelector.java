package com.valvoza.shop.webcore.jssdk.image.imageselector;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the selector screen; it answers config's request code with RESULT_OK and the chosen paths
 * in the string-list extra "select_result".
 */
public class ImageSelector {
    public static final String SELECT_RESULT = "select_result";
    /**
     * The open screen's config: it holds a loader, which an intent can't carry.
     */
    static ImageSelectorConfig config;

    /**
     * The screen copies config in onCreate, so it is set before the start; a later open replaces
     * it for the next screen.
     */
    public static void open(Activity activity, ImageSelectorConfig config) {
        ImageSelector.config = config;
        // The answer reaches the given activity's onActivityResult under config.requestCode.
        activity.startActivityForResult(new Intent(activity, ImageSelectorActivity.class), config.requestCode);
    }
}
