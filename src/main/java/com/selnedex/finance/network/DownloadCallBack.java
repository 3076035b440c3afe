/*
 * Receives download results from HttpTask: failure, success with saved path, and byte progress.
 */
package com.selnedex.finance.network;

import java.io.IOException;

/**
 * Description:下载回调接口
 */
public interface DownloadCallBack {
    void onFailure(IOException e, String strMsg);
    void onSuccess(ResponseInfo<String> responseInfo);
    void onLoading(long total, long current, boolean isUploading);
}
