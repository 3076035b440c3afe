/*
 * Downloads a URL to a local file on a pool thread, streaming 4 KB chunks. It posts start,
 * progress, and then success or failure to a listener. Every callback goes through the Handler
 * made in the constructor, so callbacks run on the constructing thread. Success requires at least
 * one byte read and a byte count that matches the reported length, or a length the server left
 * unknown.
 */
package com.selnedex.finance.download;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class LoadFileRunnable implements Runnable {
	private static final String TAG = "LoadFileRunnable";
	private boolean mIscopy = true;

	/**
	 * Checked on each read; once false, the loop stops. It is also cleared when the download ends.
	 */
	private boolean nowDownLoad = true;

	private Handler handler = null;

	private String url;

	private String localpath;

	private OnDownLoadFileListener onDownLoadFileListener;

	private SharedPreferences sp;

	private int totalLength;

	long downedFileLength = 0; // 记录已经下载完成的文件长度

	/**
	 * Starts at -1 so the first computed percentage, even 0, is posted.
	 */
	int progress = -1;

	public LoadFileRunnable(String url, String localpath, OnDownLoadFileListener onDownLoadFileListener) {
		super();
		this.url = url;
		this.localpath = localpath;
		this.onDownLoadFileListener = onDownLoadFileListener;
		// Handler() binds to the calling thread's Looper, so the runnable must be constructed on a
		// thread that has one.
		handler = new Handler();
	}

	public String getUrl() {
		return url;
	}

	public String getLocalpath() {
		return localpath;
	}

	public void setOnDownLoadFileListener(OnDownLoadFileListener onDownLoadFileListener) {
		this.onDownLoadFileListener = onDownLoadFileListener;
	}

	@Override
	public void run() {
		HttpURLConnection connection = null;
		InputStream is = null;
		BufferedOutputStream output = null;
		try {
			File file = new File(localpath);
			String parent = file.getParent();
			// Posts a failure when the parent folder is missing and cannot be created.
			if (!new File(parent).exists() && !new File(parent).mkdirs()) {
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							if (onDownLoadFileListener != null) {
								onDownLoadFileListener.downLoadFailure(LoadFileRunnable.this);
							}
						}
					});
				}
			}

			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(50 * 1000);
			connection.setReadTimeout(AnsynHttpRequest.SO_TIMEOUT);
			// 获取HTTP请求的输入流
			is = connection.getInputStream();
			// getContentLength returns -1 when the server sends no length.
			totalLength = connection.getContentLength();
			output = new BufferedOutputStream(new FileOutputStream(file));
			if (handler != null) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (onDownLoadFileListener != null) {
							onDownLoadFileListener.downLoadStart(totalLength);
						}
					}
				});
			}
			// 读取HTTP请求反馈信息
			byte[] buff = new byte[1024 * 4];
			int len = 0;
			while ((len = is.read(buff)) != -1) {
				// 取消下载任务
				if (!nowDownLoad) {
					break;
				}
				output.write(buff, 0, len);
				downedFileLength += len;
				// For example, 2048 of 8192 bytes gives 25.
				int progressNum = (int) (downedFileLength * 100 / totalLength);
				/*
				 * 控制进度条，它换百分比一般刚开始和最后会得到相同的百分比, 所以百分比确定有变化的时候去更新UI,但是即使降低百分比变化更新UI，
				 * 但是数据相同，则不用更新UI， 降低更新UI频率。
				 */
				if (progressNum > progress) {
					// Only a rising percentage is posted, which limits UI updates. The posted
					// runnable reads the fields when it runs, so it may report newer values.
					progress = progressNum;
					// 然后才开始更新进度条信息
					handler.post(new Runnable() {

						@Override
						public void run() {
							if (onDownLoadFileListener != null) {
								onDownLoadFileListener.downLoadProgress(progress, downedFileLength, totalLength);
							}
						}
					});
				}
			}
			output.flush();
			// Skipped when the loop was stopped early.
			if (nowDownLoad) { // 正常下载完毕
				// totalLength is -1 when the server sends no length (chunked): the whole stream was read.
				if (downedFileLength > 0 && (totalLength < 0 || totalLength == downedFileLength)) {
					nowDownLoad = false; // 还原标记
					if (handler != null) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (onDownLoadFileListener != null) {
									onDownLoadFileListener.downLoadSuccess(LoadFileRunnable.this);
								}
							}
						});
					}
				} else {
					nowDownLoad = false; // 还原标记
					if (handler != null) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (onDownLoadFileListener != null) {
									onDownLoadFileListener.downLoadFailure(LoadFileRunnable.this);
								}
							}
						});
					}
				}
			}
		} catch (Exception e) {
			// Any exception, including timeouts and file errors, posts a failure.
			Log.d(TAG, "EXCEPTION::" + e.toString());
			e.printStackTrace();
			nowDownLoad = false;
			if (handler != null) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (onDownLoadFileListener != null) {
							onDownLoadFileListener.downLoadFailure(LoadFileRunnable.this);
						}
					}
				});
			}
		}finally {
			// Runs on every path, so the connection and both streams are released even after a
			// failure.
			try {
				if (connection != null) {
					connection.disconnect();
				}
				if (is != null) {
					is.close();
				}
				if (output != null) {
					output.close();
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

}
