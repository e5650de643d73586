package com.baidu.mobads.appoffers.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Plain stand-in of the ad SDK's NativeManager (no real ad service): hands out the ads of a JSON
 * file (property vj.ads) in order, going round the file, through a cursor shared by all instances.
 */
public class NativeManager {

	public interface NativeLoadAdListener {
		void onNativeLoad(List<NativeResponse> list);

		void onNativeFail(String errorMsg);
	}

	private static int cursor;
	private final NativeLoadAdListener listener;

	/**
	 * The context, appId and placeId are ignored, so every instance serves the same file's ads,
	 * whereas the SDK uses these ids to pick the app's ads.
	 */
	public NativeManager(Context context, String appId, String placeId, NativeLoadAdListener listener) {
		this.listener = listener;
	}

	public static synchronized void rewind() {
		cursor = 0;
	}

	public void loadAd(int n) {
		final List<NativeResponse> list = new ArrayList<NativeResponse>();
		String error = null;
		try {
			File file = new File(System.getProperty("vj.ads", "stubs/data/ads.json"));
			byte[] data = new byte[(int) file.length()];
			FileInputStream in = new FileInputStream(file);
			try {
				int off = 0, r;
				while (off < data.length && (r = in.read(data, off, data.length - off)) > 0) {
					off += r;
				}
			} finally {
				in.close();
			}
			JSONArray ads = new JSONArray(new String(data, "UTF-8"));
			synchronized (NativeManager.class) {
				for (; list.size() < n && list.size() < ads.length(); cursor++) {
					list.add(new NativeResponse(ads.getJSONObject(cursor % ads.length())));
				}
			}
		} catch (Exception e) {
			error = "ads file: " + e;
		}
		final String msg = error;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (msg != null) {
					listener.onNativeFail(msg);
				} else {
					listener.onNativeLoad(list);
				}
			}
		});
	}
}
