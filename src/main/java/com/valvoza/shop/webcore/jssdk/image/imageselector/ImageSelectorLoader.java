package com.valvoza.shop.webcore.jssdk.image.imageselector;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.valvoza.shop.webcore.jssdk.image.ImageUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the selector's thumbnails, decoded off the main thread.
 */
public class ImageSelectorLoader {
    /**
     * All loaders share these two threads, so decodes beyond two wait in its queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Shows the image at path in imageView, decoded to about size pixels; a view reused for
     * another path meanwhile keeps that one.
     */
    public void displayImage(final String path, final ImageView imageView, final int size) {
        // The tag records which path the view now belongs to. The decoded bitmap is shown only if
        // the tag still matches, so a recycled view never gets an older picture.
        imageView.setTag(path);
        // Clears the previous picture at once, so a reused view stays blank while the new path
        // decodes.
        imageView.setImageDrawable(null);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = ImageUtils.decodeFile(path, size);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (path.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }
}
