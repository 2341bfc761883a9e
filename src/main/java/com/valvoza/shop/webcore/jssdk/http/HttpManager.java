/*
 * Runs multipart uploads and file downloads through one shared OkHttpClient and reports progress,
 * success and failure to a DownloadCallback on the main thread. getInstance lazily builds the
 * single instance. upload and download tag each Request with its url, so cancelCalls can cancel
 * earlier calls to the same url before a new one starts. Network work runs on OkHttp's threads,
 * and every callback goes through notifyProgress, notifySuccess or notifyError, which post to
 * mainHandler. notifyError drops the errors that a cancel produces, so a replaced request stays
 * silent.
 */
package com.valvoza.shop.webcore.jssdk.http;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class HttpManager {

    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully built
     * instance.
     */
    private volatile static HttpManager instance;
    /**
     * Bound to the main Looper, so callbacks run on the UI thread whichever OkHttp thread produced
     * them.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    private OkHttpClient client;

    private HttpManager() {
        // Connect timeout is 10 s and write timeout is 50 s; the read timeout keeps OkHttp's
        // default.
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(50, TimeUnit.SECONDS)
                .build();
    }

    public static HttpManager getInstance() {
        // The outer check skips locking once the instance exists; the inner check, inside the
        // lock, stops two threads that both saw null from each building a client.
        if (instance == null) {
            synchronized (HttpManager.class) {
                if (instance == null) {
                    instance = new HttpManager();
                }
            }
        }
        return instance;
    }

    /**
     * Posts params to url as a multipart form; File values become streamed file parts and every
     * other value is sent as its toString() text. On success the callback gets a null File and the
     * response body as text.
     */
    public void upload(boolean outTime, String url, HashMap<String, Object> params, HashMap<String, String> headers, final DownloadCallback callback) {
        try {
            // When outTime is false, queued or running calls tagged with this url are cancelled
            // first; when true, earlier calls are left to finish.
            if (!outTime) {
                cancelCalls(client, url);
            }
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM); //设置表单格式
            for (String key : params.keySet()) {
                Object obj = params.get(key);
                // A null value is not a File, so it reaches toString() and throws; the outer catch
                // reports that through notifyError.
                if (!(obj instanceof File)) {
                    //key和value都是String类型
                    builder.addFormDataPart(key, null, RequestBody.create(MediaType.parse("text/plain"), obj.toString()));
                } else {
                    //key或者value含有文件
                    final File file = (File) obj;
                    // Streams the file in chunks instead of loading it whole, so progress can be
                    // reported while OkHttp writes the body.
                    RequestBody fileBody = new RequestBody() {

                        @Override
                        public MediaType contentType() {
                            return MediaType.parse("multipart/form-data");//注意这里
                        }

                        @Override
                        public long contentLength() {
                            return file.length();
                        }

                        @Override
                        public void writeTo(BufferedSink sink) throws IOException {
                            try (Source source = Okio.source(file)) {
                                Buffer buf = new Buffer();
                                // For an empty file the first read returns -1, so formatProgress
                                // is never called with a zero total here.
                                long len = contentLength();
                                long read;
                                long current = 0;
                                //读取文件内容写向okHttp
                                while ((read = source.read(buf, SEGMENT_SIZE)) != -1) {
                                    sink.write(buf, read);
                                    current += read;
                                    String progress = formatProgress(current, len);
                                    notifyProgress(callback, len, current, progress);
                                }
                            } catch (Exception e1) {
                                // Read or write failures during streaming go to notifyError
                                // instead of being thrown back to OkHttp.
                                notifyError(callback, e1);
                            }

                        }
                    };
                    builder.addFormDataPart(key, URLEncoder.encode(file.getName(), "UTF-8"), fileBody);
                }
            }
            MultipartBody body = builder.build();

            Request.Builder requestBuilder = new Request.Builder();
            if (headers != null) {
                for (String key : headers.keySet()) {
                    requestBuilder.addHeader(key, headers.get(key));
                }
            }
            // tag(url) is the key that cancelCalls matches against.
            Request request = requestBuilder.url(url).tag(url).post(body).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    notifyError(callback, e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        String body = response.body().string();
                        notifySuccess(callback, null, body);
                    } else {
                        // A non-2xx response is closed unread and reported with its HTTP status
                        // code in the message.
                        response.close();
                        notifyError(callback, new IllegalAccessException("response unSucessful:" + response.code()));
                    }
                }
            });
        } catch (Exception e) {
            notifyError(callback, e);
        }
    }

    /**
     * Chunk size in bytes, shared by the upload read loop and the download buffer.
     */
    private static final int SEGMENT_SIZE = 2048;

    /**
     * Saves the body at url into file and reports progress after each chunk; on success the
     * callback receives the same File with the message "success".
     */
    public void download(final String url, final File file, final DownloadCallback callback) {
        // The previous copy is removed before the request starts, so it is gone even if this
        // download fails.
        file.delete();
        // A newer download of the same url cancels the older one, whose cancel error notifyError
        // then swallows.
        cancelCalls(client, url);
        Request request = new Request.Builder().url(url).tag(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                notifyError(callback, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[SEGMENT_SIZE];
                FileOutputStream fileOutputStream = null;
                try {
                    // total comes from the response headers and is -1 when the server sends no
                    // length.
                    long total = response.body().contentLength();
                    is = response.body().byteStream();
                    // A non-2xx status becomes an IOException so the catch below reports it like a
                    // network failure.
                    if (!response.isSuccessful()) {
                        throw new IOException("response unSucessful:" + response.code());
                    }
                    long current = 0;
                    fileOutputStream = new FileOutputStream(file);
                    int len = 0;
                    while ((len = is.read(buf)) != -1) {
                        current += len;
                        fileOutputStream.write(buf, 0, len);
                        String progress = formatProgress(current, total);
                        notifyProgress(callback, total, current, progress);
                    }
                    // Flushes before notifying success, so all bytes are handed to the file before
                    // the callback fires.
                    fileOutputStream.flush();
                    notifySuccess(callback, file, "success");
                } catch (IOException e) {
                    notifyError(callback, e);
                } finally {
                    // The streams are closed whether the copy succeeded or failed.
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                    } catch (IOException e) {
                        notifyError(callback, e);
                    }
                }
            }
        });
    }

    private void notifyProgress(final DownloadCallback callback, final long total, final long current, final String progress) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onProgress(total, current, progress);
            }
        });
    }

    private void notifySuccess(final DownloadCallback callback, final File file, final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(file, msg);
            }
        });
    }

    private void notifyError(final DownloadCallback callback, final Exception e) {
        // These messages come from closed sockets or from calls cancelled through cancelCalls, so
        // a request replaced by a newer one reports nothing.
        if ((e instanceof SocketException && "Socket is closed".equals(e.getMessage()))
                || (e instanceof SocketException && "Socket closed".equals(e.getMessage()))
                || (e instanceof IOException && "Canceled".equals(e.getMessage()))) { //被主动取消的请求不回调失败
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only the exception's toString(), its class name plus message, reaches the
                // callback.
                callback.onFailure(e.toString());
            }
        });
    }

    /**
     * Checks both the dispatcher's queued and running calls, because a call with the same tag can
     * be in either list.
     */
    private void cancelCalls(OkHttpClient client, Object tag) {
        if (client == null || tag == null) {
            return;
        }
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    /**
     * Turns bytes done into a whole-number percent: the ratio is rounded half-up to two decimals,
     * then multiplied by 100. For example, 1024 of 3000 gives 0.34 and "34%", and 2995 of 3000
     * gives 1.00 and "100%". A total of 0 makes divide throw ArithmeticException.
     */
    private String formatProgress(long current, long total) {
        String progress = "" + new BigDecimal(current)
                .divide(new BigDecimal(total), 2, BigDecimal.ROUND_HALF_UP)
                .multiply(new BigDecimal(100))
                .setScale(0, BigDecimal.ROUND_HALF_UP)
                .intValue();
        progress = progress + "%";
        return progress;
    }
}
