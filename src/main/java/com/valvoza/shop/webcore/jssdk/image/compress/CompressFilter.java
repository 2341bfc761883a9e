package com.valvoza.shop.webcore.jssdk.image.compress;

/**
 * Runs on the compressor's worker thread, not the main thread.
 */
public interface CompressFilter {
    /**
     * True when the image at path may be compressed.
     */
    boolean apply(String path);
}
