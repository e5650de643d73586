/*
 * Builds per-task broadcast actions and sends them, so sender and receiver must build the action
 * from the same task id. Example: app package a.b and task 7 give a.b.vj.DOWNLOAD_SUCCESS_7.
 */
package com.dalrozo.vj.model;

import android.content.Context;
import android.content.Intent;

/**
 * Broadcast action names per task: app package + fixed name + task id.
 */
public class MessageUtil {

	public static String getDownloadSuccessAction(Context context, String taskId) {
		return context.getPackageName() + ".vj.DOWNLOAD_SUCCESS_" + taskId;
	}

	public static String getDownloadFaileAction(Context context, String taskId) {
		return context.getPackageName() + ".vj.DOWNLOAD_FAILE_" + taskId;
	}

	public static String getResportInstallAction(Context context, String taskId) {
		return context.getPackageName() + ".vj.REPORT_INSTALL_" + taskId;
	}

	/** Sends action with the extra "taskId". */
	public static void send(Context context, String action, String taskId) {
		Intent intent = new Intent(action);
		// The task id travels both in the action name and in this extra.
		intent.putExtra("taskId", taskId);
		context.sendBroadcast(intent);
	}
}
