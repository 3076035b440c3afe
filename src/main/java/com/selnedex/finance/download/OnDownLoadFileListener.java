/*
 * Callbacks posted by LoadFileRunnable: start with the total length, progress as a percentage plus
 * byte counts, then success or failure.
 */
package com.selnedex.finance.download;

public interface OnDownLoadFileListener {

	public void downLoadStart(float fileSize);

	public void downLoadProgress(float progress, float downLoadFileSize, float fileSize);

	public void downLoadSuccess(LoadFileRunnable loadFileRunnable);

	public void downLoadFailure(LoadFileRunnable loadFileRunnable);
	
}
