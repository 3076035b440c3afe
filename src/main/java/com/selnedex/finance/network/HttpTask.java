/*
 * Runs one HTTP request or file download on a shared OkHttpClient and relays the result to
 * callbacks on the thread that created the task. Callers set the client, URL, method, parameters,
 * path and callback through the setters, then call start for a request or download for a file.
 * OkHttp finishes the call on its worker thread, which posts FAILURE, SUCCESS or LOADING messages
 * to mHandler. mHeaders is written on the worker thread before SUCCESS is posted and read in
 * handleMessage to build the ResponseInfo.
 */
package com.selnedex.finance.network;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * Description:执行网络任务类
 */

public class HttpTask {
    private OkHttpClient mClient;// 由HttpUtils传入的共享静态OkHttpClient
    private String mUrl;
    private HttpMethod mMethod;
    private RequestParams mParams;
    private RequestCallBack<String> mCallBack;
    private DownloadCallBack mDownloadCallBack;
    private String mPath;
    private static final String TAG = "HttpTask";
    /**
     * Message codes for mHandler, each with its payload in Message.obj: an IOException for
     * FAILURE, body text or file path for SUCCESS, and a {total, current} long array for LOADING.
     */
    private static final int FAILURE = 1;
    private static final int SUCCESS = 2;
    private static final int LOADING = 3;
    /**
     * Headers of the last response, stored before SUCCESS is posted so handleMessage can copy them
     * into the ResponseInfo.
     */
    private Headers mHeaders;

    public void setClient(OkHttpClient client) {
        this.mClient = client;
    }

    public void setCallBack(RequestCallBack<String> callBack) {
        this.mCallBack = callBack;
    }

    public void setDownloadCallBack(DownloadCallBack downloadCallBack) {
        this.mDownloadCallBack = downloadCallBack;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public void setMethod(HttpMethod method) {
        this.mMethod = method;
    }

    public void setParams(RequestParams params) {
        this.mParams = params;
    }

    public void setPath(String path) {
        this.mPath = path;
    }

    /**
     * Needs mUrl, mPath and mClient set; progress and result go to mDownloadCallBack.
     */
    public void download() {
        toDownload();
    }

    /**
     * Needs mUrl, mMethod and mClient set; the result goes to mCallBack, which must be non-null
     * because handleMessage calls it when no download callback is set.
     */
    public void start() {
        run();
    }

    /**
     * This Handler is built without a Looper argument, so it binds to the thread that creates the
     * task. That thread must have a Looper, and all callbacks run on it. A download task reports to
     * mDownloadCallBack, any other task to mCallBack.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FAILURE:
                    IOException e = (IOException) msg.obj;
                    if (mDownloadCallBack != null) {
                        mDownloadCallBack.onFailure(e, "ERROR..");
                    } else {
                        mCallBack.onFailure(e, "ERROR..");
                    }
                    break;
                case SUCCESS:
                    String result = (String) msg.obj;
                    ResponseInfo<String> responseInfo = new ResponseInfo<>();
                    responseInfo.result = result;
                    responseInfo.setHeaders(mHeaders);
                    if (mDownloadCallBack != null) {
                        mDownloadCallBack.onSuccess(responseInfo);
                    } else {
                        mCallBack.onSuccess(responseInfo);
                    }
                    break;
                case LOADING:
                    long[] bytes = (long[]) msg.obj;
                    // Only download tasks post LOADING, so mDownloadCallBack is set here;
                    // isUploading is always false.
                    mDownloadCallBack.onLoading(bytes[0], bytes[1], false);
                    break;
            }
        }
    };

    private void run() {
        Request request = null;
        // GET ignores mParams, so any parameters must already be in mUrl; noCache makes a cache
        // revalidate with the server.
        if (mMethod == HttpMethod.GET) {
            request = new Request.Builder().cacheControl(new CacheControl.Builder().noCache().build()).url(mUrl).build();
        } else {
            // Any non-GET method is sent as POST with a form-encoded body; a null mParams gives an
            // empty form.
            FormBody.Builder fbuilder = new FormBody.Builder();
            if (mParams != null) {
                HashMap<String, String> parameter = mParams.getParameter();
                for (String key : parameter.keySet()) {
                    fbuilder.add(key, parameter.get(key));
                }
            }
            RequestBody formBody = fbuilder.build();

            request = new Request.Builder().cacheControl(new CacheControl.Builder().noCache().build()).url(mUrl).post(formBody).build();
        }
        if (request != null) {
            // enqueue returns at once; the callbacks below run on an OkHttp worker thread, not the
            // handler thread.
            Call call = mClient.newCall(request);
            call.enqueue(new okhttp3.Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    sendMessage(FAILURE, e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The whole body is read into a String; any status code, including errors, is
                    // posted as SUCCESS with that text.
                    String result = response.body().string();
                    mHeaders = response.headers();
                    sendMessage(SUCCESS, result);
                }
            });
        }
    }

    private void sendMessage(int what, Object obj) {
        // obtainMessage takes a pooled Message bound to mHandler; sending it hands the payload to
        // the handler's thread, so callbacks never run on the OkHttp thread.
        Message msg = mHandler.obtainMessage();
        msg.what = what;
        msg.obj = obj;
        mHandler.sendMessage(msg);
    }

    public void toDownload() {
        Request request = new Request.Builder()
                .url(mUrl)
                .build();
        // newBuilder derives a client that shares mClient's connection pool and dispatcher, adding
        // the network interceptor only for this download so other requests are not wrapped.
        OkHttpClient okHttpClient = mClient.newBuilder()
                .addNetworkInterceptor(
                        new Interceptor() {
                            @Override
                            public Response intercept(Chain chain) throws IOException {
                                // Replacing the body with ProgressResponseBody makes every read of
                                // it count bytes and post LOADING.
                                Response originalResponse = chain.proceed(chain.request());
                                return originalResponse.newBuilder().body(new ProgressResponseBody(originalResponse.body())).build();
                            }
                        }).build();
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                sendMessage(FAILURE, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Reading the body through ProgressResponseBody reports each chunk as LOADING.
                try (BufferedSink sink = Okio.buffer(Okio.sink(new File(mPath)))) {
                    // writeAll reads the body until it is exhausted and overwrites the file at
                    // mPath; for example, a 1000-byte body read in chunks of 512 and 488 posts
                    // LOADING {1000, 512} then {1000, 1000} before SUCCESS.
                    sink.writeAll(response.body().source());
                } catch (IOException e) {
                    // A read or write failure is reported as FAILURE instead of SUCCESS; finally
                    // still closes the response before the return.
                    onFailure(call, e);
                    return;
                } finally {
                    response.close();
                }
                mHeaders = response.headers();
                // For downloads the SUCCESS result is the local file path, not the body text.
                sendMessage(SUCCESS, mPath);
            }
        });
    }

    /**
     * Wraps a response body and passes contentType and contentLength through unchanged.
     * contentLength is -1 when the length is unknown. Its source counts the bytes read.
     */
    private class ProgressResponseBody extends ResponseBody {

        private final ResponseBody responseBody;
        private BufferedSource bufferedSource;

        public ProgressResponseBody(ResponseBody responseBody) {
            this.responseBody = responseBody;
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() {
            return responseBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            // The wrapped source is built once and cached, so the byte counter keeps growing
            // across calls to source().
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(source(responseBody.source()));
            }
            return bufferedSource;
        }

        private Source source(Source source) {
            return new ForwardingSource(source) {
                // Running total of bytes read so far through this body.
                long current = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long totalBytesRead = super.read(sink, byteCount);
                    // -1 marks the end of the stream and is passed on without a progress message.
                    if (totalBytesRead != -1) {
                        current += totalBytesRead;
                        sendMessage(LOADING, new long[]{contentLength(), current});
                    }
                    return totalBytesRead;
                }
            };
        }
    }

}
