package com.selnedex.finance.download;

public interface OnDownLoadFileListener {

	public void downLoadStar(float fileSize);

	public void downLoadProgerss(float progress, float downLoadFileSize, float fileSize);

	public void downLoadSuccess(LoadFileRunnable loadFileRunnable);

	public void downLoadFailure(LoadFileRunnable loadFileRunnable);
	
}
