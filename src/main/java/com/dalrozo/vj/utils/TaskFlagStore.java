/*
 * Every stored flag shares one "vj_flags" preferences file opened by init, under installed_ plus
 * the caller's key, share_tip, list_style and refresh. taskRunning resets to false with the
 * process, and volatile makes a write from one thread visible to reads on any other.
 */
package com.dalrozo.vj.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Flags of the wall: the running-task flag in memory only, the rest in SharedPreferences.
 * Before init, reads give the defaults and writes are dropped.
 */
public class TaskFlagStore {

	private static SharedPreferences prefs;
	private static volatile boolean taskRunning;

	public static void init(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences("vj_flags", Context.MODE_PRIVATE);
	}

	public static boolean isTaskRunning() {
		return taskRunning;
	}

	public static void setTaskRunning(boolean running) {
		taskRunning = running;
	}

	public static boolean isAppInstalled(String key) {
		return prefs != null && prefs.getBoolean("installed_" + key, false);
	}

	public static void setAppInstalled(String key, boolean installed) {
		put("installed_" + key, installed);
	}

	/** Same flags as isAppInstalled. */
	public static boolean checkFlag(String key) {
		return isAppInstalled(key);
	}

	public static boolean isShareTipEnabled() {
		return prefs == null || prefs.getBoolean("share_tip", true);
	}

	public static void setShareTipEnabled(boolean enabled) {
		put("share_tip", enabled);
	}

	public static String getListStyle() {
		return prefs == null ? "1" : prefs.getString("list_style", "1");
	}

	public static void setRefreshFlag(boolean refresh) {
		put("refresh", refresh);
	}

	private static void put(String key, boolean value) {
		if (prefs != null) {
			// apply writes to disk in the background, but a read right after already sees the new
			// value.
			prefs.edit().putBoolean(key, value).apply();
		}
	}
}
