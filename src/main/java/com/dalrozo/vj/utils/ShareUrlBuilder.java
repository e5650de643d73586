package com.dalrozo.vj.utils;

import android.content.Context;

/** The share picture's address for a task icon: the icon url itself when it is http(s), else "". */
public class ShareUrlBuilder {

	private static ShareUrlBuilder instance;

	public static synchronized ShareUrlBuilder getInstance(Context context) {
		if (instance == null) {
			instance = new ShareUrlBuilder();
		}
		return instance;
	}

	public String build(String url) {
		if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
			return url;
		}
		return "";
	}
}
