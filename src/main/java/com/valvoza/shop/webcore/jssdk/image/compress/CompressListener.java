package com.valvoza.shop.webcore.jssdk.image.compress;

import java.io.File;

/**
 * Called on the main thread.
 */
public interface CompressListener {
    /**
     * Runs on launch's calling thread before any work; then exactly one of onSuccess or onError
     * follows.
     */
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
