package com.dalrozo.vj.utils;

import android.content.Context;
import android.content.Intent;

/** Hands a share to WeChat (friend chat or Moments); ActivityNotFoundException reaches the caller. */
public class ShareUtil {

	static final String WECHAT = "com.tencent.mm";

	public static void shareToFriend(Context context, String image, String text) {
		context.startActivity(intent("com.tencent.mm.ui.tools.ShareImgUI", image, text));
	}

	public static void shareToWall(Context context, String image, String text, String title) {
		Intent intent = intent("com.tencent.mm.ui.tools.ShareToTimeLineUI", image, text);
		intent.putExtra(Intent.EXTRA_TITLE, title);
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		context.startActivity(intent);
	}

	private static Intent intent(String activity, String image, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putExtra("image", image);
		intent.setClassName(WECHAT, activity);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Logger.debug("devuser", "share to " + activity);
		return intent;
	}
}
