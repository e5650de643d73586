/*
 * Built for one task id and package, it matches each action against MessageUtil's per-task actions
 * and the count-down actions ending in the package, then posts a code: 100008 download success,
 * 100013 download failure, 100022 install reported, 100051 countdown done, 100052 countdown
 * failed. Actions matching none are ignored.
 */
package com.dalrozo.vj.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dalrozo.vj.model.MessageUtil;

/**
 * Turns the detail page's broadcasts into its handler's codes.
 */
public class XlmobiDonwloadDataProviderReceiver extends BroadcastReceiver {

	private final Handler handler;
	private final String taskId;
	private final String packageName;

	public XlmobiDonwloadDataProviderReceiver(Handler handler, String taskId, String packageName) {
		this.handler = handler;
		this.taskId = taskId;
		this.packageName = packageName;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// A receiver built without a handler ignores every broadcast.
		if (action == null || handler == null) {
			return;
		}
		if (action.equals(MessageUtil.getDownloadSuccessAction(context, taskId))) {
			handler.sendEmptyMessage(100008);
		} else if (action.equals(MessageUtil.getDownloadFaileAction(context, taskId))) {
			handler.sendEmptyMessage(100013);
		} else if (action.equals(MessageUtil.getResportInstallAction(context, taskId))) {
			handler.sendEmptyMessage(100022);
		} else if (action.equals("com.message_count_down_succee" + packageName)) {
			Message msg = handler.obtainMessage(100051);
			Bundle data = new Bundle();
			// curtask is true only when the broadcast's taskId extra equals this receiver's
			// non-null task id.
			data.putBoolean("curtask", taskId != null && taskId.equals(intent.getStringExtra("taskId")));
			msg.setData(data);
			handler.sendMessage(msg);
		} else if (action.equals("com.message_count_down_faile" + packageName)) {
			handler.sendEmptyMessage(100052);
		}
	}
}
