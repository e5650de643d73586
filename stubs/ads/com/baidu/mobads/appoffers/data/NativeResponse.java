package com.baidu.mobads.appoffers.data;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.json.JSONObject;

/** Plain stand-in of the ad SDK's native ad (no real ad service): one entry of the ads file. */
public class NativeResponse {

	private final String appName, appPackage, desc, iconUrl;
	private final long appSize;
	private final int appPoint;
	private int impressions;

	public NativeResponse(JSONObject o) {
		appName = o.optString("appName");
		appPackage = o.optString("appPackage");
		desc = o.optString("desc");
		iconUrl = o.optString("iconUrl");
		appSize = o.optLong("appSize");
		appPoint = o.optInt("appPoint");
	}

	public String getAppName() {
		return appName;
	}

	public String getAppPackage() {
		return appPackage;
	}

	public String getDesc() {
		return desc;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public long getAppSize() {
		return appSize;
	}

	public int getAppPoint() {
		return appPoint;
	}

	/**
	 * The stub only counts calls for getImpressions and ignores the view, whereas the SDK reports
	 * the impression to its ad service.
	 */
	public void recordImpression(View view) {
		impressions++;
	}

	public int getImpressions() {
		return impressions;
	}

	/** Fakes a download: progress 25..100 on the main thread, 100 ms apart, then onInstalled(). */
	public void handleClick(View view, final NativeDownloadListener listener) {
		Handler main = new Handler(Looper.getMainLooper());
		for (int i = 1; i <= 5; i++) {
			final int step = i;
			main.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (step < 5) {
						listener.onProgress(step * 25);
					} else {
						listener.onInstalled();
					}
				}
			}, step * 100L);
		}
	}
}
