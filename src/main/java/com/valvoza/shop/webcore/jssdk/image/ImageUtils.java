package com.valvoza.shop.webcore.jssdk.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Image helpers for the bridge handlers; downloadImage blocks the calling thread.
 */
public class ImageUtils {

    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * The list the preview screen reads from its "images" extra.
     */
    public static ArrayList<String> toImageList(List<String> urls) {
        // An ArrayList copy, the type the string-list extra needs, so later changes to urls don't
        // reach it.
        return new ArrayList<>(urls);
    }

    /**
     * The image at url, or null when it can't be fetched or decoded. Blocks: call it off the main
     * thread.
     */
    public static Bitmap downloadImage(Context context, String url) {
        try (InputStream in = new URL(url).openStream()) {
            // decodeStream gives null for data that is no image, the same as a failed fetch.
            return BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Writes the image as PNG; true when written.
     */
    public static boolean saveToFile(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return false;
        }
        // Parent folders are made first; if that fails, the open below fails and false is
        // returned.
        new File(path).getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality of 100 has no effect.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Tells the media scanner of the file, so the gallery shows it.
     */
    public static void refreshGallery(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * The image file decoded at the largest power-of-two reduction whose longer side still
     * reaches maxSide; null when it is no image.
     */
    public static Bitmap decodeFile(String path, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only width and height and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // maxSide must be positive. For 4000x3000 and 1280: 4000/2 = 2000 reaches 1280, 4000/4 =
        // 1000 does not, so sample is 2 and the result is 2000x1500.
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSide) {
            sample *= 2;
        }
        // New options, so inJustDecodeBounds is off for the real decode.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
