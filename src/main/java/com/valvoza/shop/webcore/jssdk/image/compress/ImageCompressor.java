/*
 * Compresses one image on a shared single-thread executor and reports on the main thread. The
 * builder fields are set before launch: the listener's onStart is called at once and the file is
 * read on the worker. A file of at most ignoreSize KB, or one the filter rejects, is returned
 * unchanged; otherwise it is decoded at a power-of-two reduction bounded by MAX_SIDE and written
 * as JPEG into the cache directory. Because the executor is static, jobs from all instances run
 * one after another.
 */
package com.valvoza.shop.webcore.jssdk.image.compress;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.valvoza.shop.webcore.jssdk.image.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Compresses one image off the main thread:
 * {@code ImageCompressor.with(ctx).load(file).ignoreSize(kb).filter(f).setListener(l).launch()}.
 * An image over ignoreSize KB that the filter accepts is scaled to at most MAX_SIDE pixels and
 * re-encoded as JPEG into the cache; any other file is handed back as it is.
 */
public class ImageCompressor {
    private static final int MAX_SIDE = 1280;
    private static final int QUALITY = 80;
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Context context;
    private File file;
    private int ignoreSize;
    private CompressFilter filter;
    private CompressListener listener;

    private ImageCompressor(Context context) {
        // The application context keeps a queued job from holding on to a screen.
        this.context = context.getApplicationContext();
    }

    public static ImageCompressor with(Context context) {
        return new ImageCompressor(context);
    }

    public ImageCompressor load(File file) {
        this.file = file;
        return this;
    }

    public ImageCompressor ignoreSize(int kb) {
        ignoreSize = kb;
        return this;
    }

    public ImageCompressor filter(CompressFilter filter) {
        this.filter = filter;
        return this;
    }

    public ImageCompressor setListener(CompressListener listener) {
        this.listener = listener;
        return this;
    }

    public void launch() {
        // Runs on the caller's thread, before the job is queued.
        listener.onStart();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final File result = compress();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(result);
                        }
                    });
                } catch (final IOException | RuntimeException e) {
                    // IOException or RuntimeException, such as a file that isn't an image, ends in
                    // onError; other throwables are not caught.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(e);
                        }
                    });
                }
            }
        });
    }

    private File compress() throws IOException {
        // With ignoreSize 100, a 102400-byte file is returned as is and a 102401-byte one is
        // compressed; a null filter accepts everything. 1024L keeps the product in long
        // arithmetic.
        if (file.length() <= ignoreSize * 1024L || (filter != null && !filter.apply(file.getPath()))) {
            return file;
        }
        // The reduction stops while the longer side is still at least MAX_SIDE: a 5000-pixel side
        // gets sample 2 and decodes at 2500, since 5000/4 = 1250 is below 1280.
        Bitmap bitmap = ImageUtils.decodeFile(file.getPath(), MAX_SIDE);
        if (bitmap == null) {
            throw new IOException("not an image: " + file);
        }
        // nanoTime gives each output its own name; this class never deletes these cache files.
        File out = new File(context.getCacheDir(), "compress_" + System.nanoTime() + ".jpg");
        try (OutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, stream);
        }
        // Recycled only after the stream has closed and the JPEG is written.
        bitmap.recycle();
        return out;
    }
}
