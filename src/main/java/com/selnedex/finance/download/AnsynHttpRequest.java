/*
 * Starts a download by wrapping its arguments in a LoadFileRunnable and submitting it to the
 * shared ThreadPoolUtils pool. SO_TIMEOUT is the download's read timeout.
 */
package com.selnedex.finance.download;

public class AnsynHttpRequest {
	public static final int REQUEST_TIMEOUT = 10 * 1000;

	public static final int SO_TIMEOUT = 10 * 1000;

	static final int POST = 1;

	static final int GET = 2;

	@SuppressWarnings("unused")
	private static final String TAG = "AnsynHttpRequest";

	public AnsynHttpRequest() {
	}

	/**
	 * Returns at once; the returned runnable can be passed to ThreadPoolUtils.remove to cancel it.
	 */
	public static LoadFileRunnable loadFileRequest(String url, String localpath, OnDownLoadFileListener onDownLoadFileListener) {
		LoadFileRunnable loadFileRunnable = new LoadFileRunnable(url, localpath, onDownLoadFileListener);
		ThreadPoolUtils.execute(loadFileRunnable);
		return loadFileRunnable;
	}


}
