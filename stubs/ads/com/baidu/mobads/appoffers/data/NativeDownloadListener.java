package com.baidu.mobads.appoffers.data;

/** Plain stand-in of the ad SDK's download listener (no real ad service). */
public interface NativeDownloadListener {

	void onFailed(String reason);

	void onProgress(int percent);

	void onInstalled();
}
