/*
 * Starts the system installer on a local APK through an ACTION_VIEW intent with the
 * package-archive type, or launches an installed app through the package manager's launch intent.
 */
package com.dalrozo.vj.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands an APK to the system installer and opens installed apps.
 */
public class ApkInstaller {

	public static void install(File file, Context context) throws FileNotFoundException {
		if (file == null || !file.exists()) {
			throw new FileNotFoundException(String.valueOf(file));
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		// NEW_TASK lets a non-activity context start the installer, such as the application
		// context DownloadTask passes.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** False when the package has no launch intent. */
	public static boolean openApp(Context context, String packageName) {
		// A null name counts as not launchable.
		Intent intent = packageName == null ? null
				: context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			return false;
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		return true;
	}
}
