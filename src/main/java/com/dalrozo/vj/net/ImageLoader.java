/*
 * Keeps every loaded bitmap in a static map keyed by URL for the life of the process. display
 * serves a cache hit at once on the calling thread; otherwise it starts a thread that loads the
 * picture, stores it and posts it to the view. Two displays of the same URL made before the first
 * load finishes both load it.
 */
package com.dalrozo.vj.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import com.dalrozo.vj.utils.Logger;

/** Loads a picture on a worker thread and sets it on the main thread; an empty or failed url leaves the view. */
public class ImageLoader {

	/**
	 * Guarded by its own lock, because worker threads write it while the main thread reads it.
	 */
	private static final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

	public static void display(final ImageView view, final String url, Context context) {
		if (url == null || url.length() == 0) {
			return;
		}
		synchronized (cache) {
			if (cache.containsKey(url)) {
				view.setImageBitmap(cache.get(url));
				return;
			}
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A failed load changes neither the view nor the cache, so a later display tries
				// again.
				final Bitmap bitmap = load(url);
				if (bitmap == null) {
					return;
				}
				synchronized (cache) {
					cache.put(url, bitmap);
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						view.setImageBitmap(bitmap);
					}
				});
			}
		}).start();
	}

	public static Bitmap load(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Any status other than 200 gives null.
			if (conn.getResponseCode() != 200) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				// decodeStream returns null for data that is not an image, which display treats as
				// a failure.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// Any exception, from the network or from decoding, is logged at debug level and gives
			// null.
			Logger.debug("devuser", "image " + url + ": " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
