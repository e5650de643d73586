/*
 * Holds the offer wall in a static weak reference: init replaces it, and getActivity returns it
 * only while the screen is still live.
 */
package com.dalrozo.vj.activity;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Keeps the open offer wall (weakly), so that DownloadService can bring it back.
 */
public class ActivityHelper {

	private static WeakReference<Activity> wall;

	public static void init(Activity activity) {
		wall = new WeakReference<Activity>(activity);
	}

	/** The open wall, or null when there is none or it is finishing or destroyed. */
	public static Activity getActivity() {
		Activity activity = wall == null ? null : wall.get();
		// A wall that is still referenced but finishing or destroyed counts as gone, so callers
		// never bring back a dying screen.
		if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
			return null;
		}
		return activity;
	}
}
