/*
 * Each getter resolves a name of one resource type with Resources.getIdentifier in the running
 * app's package, e.g. getLayoutId(context, "vj_list_header").
 */
package com.dalrozo.vj.utils;

import android.content.Context;

/**
 * The library has no R of its own: every resource is found by name in the app's package.
 */
public class ResourceUtil {

	private static int get(Context context, String name, String type) {
		// getIdentifier returns 0 when nothing matches, so a wrong name yields 0 rather than an
		// exception.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getViewId(Context context, String name) {
		return get(context, name, "id");
	}

	public static int getLayoutId(Context context, String name) {
		return get(context, name, "layout");
	}

	public static int getDrawableId(Context context, String name) {
		return get(context, name, "drawable");
	}

	public static int getColorId(Context context, String name) {
		return get(context, name, "color");
	}

	public static int getDimenId(Context context, String name) {
		return get(context, name, "dimen");
	}
}
