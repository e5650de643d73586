/*
 * Two callbacks the wall exposes: one to rebuild its list and one to fetch the next ad page.
 */
package com.dalrozo.vj.listener;

import android.content.Context;

/**
 * What the task list's adapter calls back on the offer wall.
 */
public interface VjListener {
	void updateList();

	void loadMoreNativeAds(Context context);
}
