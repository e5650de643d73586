/*
 * Holds two bitmap settings with setters: the pixel config, ARGB_8888 unless changed, and a
 * maximum size that stays null until it is set.
 */
package com.dalrozo.vj.outside.android.xutils.bitmap;

import android.graphics.Bitmap;
import android.graphics.Point;

public class BitmapDisplayConfig {

	/**
	 * ARGB_8888 uses four bytes per pixel.
	 */
	private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
	private Point bitmapMaxSize;

	public Bitmap.Config getBitmapConfig() {
		return bitmapConfig;
	}

	public void setBitmapConfig(Bitmap.Config bitmapConfig) {
		this.bitmapConfig = bitmapConfig;
	}

	public Point getBitmapMaxSize() {
		return bitmapMaxSize;
	}

	public void setBitmapMaxSize(Point bitmapMaxSize) {
		this.bitmapMaxSize = bitmapMaxSize;
	}
}
