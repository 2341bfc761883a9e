package com.valvoza.shop.webcore.jssdk.http;

import java.io.File;

/**
 * HttpManager's answers, on the main thread: the file (null for an upload) and the response body
 * or "success", an error text, or the progress so far.
 */
public interface DownloadCallback {
    void onSuccess(File file, String msg);

    void onFailure(String error);

    void onProgress(long total, long current, String progress);
}
