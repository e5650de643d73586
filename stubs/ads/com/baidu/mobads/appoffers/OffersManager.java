/*
 * showOffers only sets a static flag and logs.
 */
package com.baidu.mobads.appoffers;

import android.content.Context;

import com.dalrozo.vj.utils.Logger;

/** Plain stand-in of the ad SDK's OffersManager (no real ad service): keeps a flag and the user name. */
public class OffersManager {

	private static boolean shown;
	private static String userName;

	public static void showOffers(Context context) {
		shown = true;
		Logger.debug("devuser", "offers shown");
	}

	public static void setUserName(Context context, String name) {
		userName = name;
	}

	public static String getUserName() {
		return userName;
	}
}
