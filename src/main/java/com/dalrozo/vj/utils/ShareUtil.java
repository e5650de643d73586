/*
 * Both entry points build an ACTION_SEND intent aimed at an explicit WeChat activity and hand it
 * to share. The same intent object is built on the caller's thread, may be switched from text to
 * an image stream on the worker, and is started on the main looper; the thread start and the post
 * order those steps.
 */
package com.dalrozo.vj.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;

import com.dalrozo.vj.net.ImageLoader;

/**
 * Hands a share to WeChat (friend chat or Moments). The picture at the image address is loaded on a
 * worker thread and shared as a PNG in the external cache dir; without it the text goes alone. The
 * intent starts on the main thread; a missing WeChat is logged.
 */
public class ShareUtil {

	static final String WECHAT = "com.tencent.mm";

	public static void shareToFriend(Context context, String image, String text) {
		share(context, intent("com.tencent.mm.ui.tools.ShareImgUI", text), image);
	}

	public static void shareToWall(Context context, String image, String text, String title) {
		Intent intent = intent("com.tencent.mm.ui.tools.ShareToTimeLineUI", text);
		intent.putExtra(Intent.EXTRA_TITLE, title);
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra("Kdescription", text);
		share(context, intent, image);
	}

	private static Intent intent(String activity, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.setClassName(WECHAT, activity);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	private static void share(final Context context, final Intent intent, final String image) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = ImageLoader.load(image);
				if (bitmap != null) {
					try {
						// Every share writes the same file name, so each picture replaces the one
						// before.
						File file = new File(context.getExternalCacheDir(), "vj_share.png");
						FileOutputStream out = new FileOutputStream(file);
						try {
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
						} finally {
							out.close();
						}
						// Type and stream are set only once the PNG is fully written; if writing
						// throws, the intent stays text/plain and still goes out.
						intent.setType("image/*");
						intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
					} catch (Exception e) {
						Logger.debug("devuser", "share picture: " + e);
					}
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						try {
							// getComponent is never null here because intent always sets a class
							// name.
							Logger.debug("devuser", "share to " + intent.getComponent().getClassName());
							context.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Logger.error("devuser", "share: " + e);
						}
					}
				});
			}
		}).start();
	}
}
