/*
 * Reads the screen's width and height in pixels from the display metrics of the context's
 * resources and returns them as a Point, with x as the width and y as the height.
 */
package com.dalrozo.vj.outside.android.xutils.bitmap;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class BitmapCommonUtils {

	public static Point getScreenSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new Point(dm.widthPixels, dm.heightPixels);
	}
}
