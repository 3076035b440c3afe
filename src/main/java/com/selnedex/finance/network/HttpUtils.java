/*
 * Static entry point that lazily creates one shared OkHttpClient and starts a fresh HttpTask for
 * each call. send issues a GET or a form POST, and download saves a URL to a file. Each HttpTask
 * binds its Handler to the constructing thread, so these methods must be called on a thread with a
 * Looper, and the callbacks arrive on that thread.
 */
package com.selnedex.finance.network;

import com.selnedex.finance.download.AnsynHttpRequest;
import com.selnedex.finance.download.OnDownLoadFileListener;

import okhttp3.OkHttpClient;

/**
 * Description:封装网络请求业务逻辑类
 */
public class HttpUtils {
    static OkHttpClient mClient;
    private static final String TAG = "HttpUtils";

    private HttpUtils() {
    }

    /**
     * 单例创建OkHttpClient
     */
    public static void init() {
        // Double-checked locking: the outer check skips the lock once the client exists, and the
        // inner check stops two threads that both saw null from creating two clients.
        if (mClient == null) {
            synchronized (HttpUtils.class) {
                if (mClient == null) {
                    mClient = new OkHttpClient();
                }
            }
        }
    }

    public static void send(HttpMethod method, String url, RequestCallBack<String> callBack) {
        send(method, url, null, callBack);
    }

    public static void send(HttpMethod method, String url, RequestParams params, RequestCallBack<String> callBack) {
        init();
        HttpTask task = new HttpTask();
        task.setClient(mClient);
        task.setCallBack(callBack);
        task.setUrl(url);
        task.setMethod(method);
        task.setParams(params);
        task.start();
    }

    public static void download(String url, String path, DownloadCallBack callBack) {
        init();
        HttpTask task = new HttpTask();
        task.setClient(mClient);
        task.setDownloadCallBack(callBack);
        task.setUrl(url);
        task.setPath(path);
        task.download();
    }
    /**
     * 下载文件到本地
     * @param url       请求地址
     * @param localpath       本地缓存地点
     * @param onLoadFileListener 下载监听
     */
    public static void loadFileRequest(String url, String localpath, OnDownLoadFileListener onLoadFileListener) {
        AnsynHttpRequest.loadFileRequest(url, localpath, onLoadFileListener);

    }
}
