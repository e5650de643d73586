/*
 * The installed package's DownloadDao record picks the branch, and a package with no record is
 * ignored. In the countdown branch the install-report action goes out for the record's task id.
 * The page's handler sits behind a static weak reference that setHandler sets or clears, so the
 * receiver does not keep a closed page alive, and a null or collected handler just skips 100053.
 */
package com.dalrozo.vj.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.dalrozo.vj.dao.DownloadDao;
import com.dalrozo.vj.model.DownloadData;
import com.dalrozo.vj.model.MessageUtil;

import java.lang.ref.WeakReference;

/**
 * Package installed: a download record with a countdown waits for the trial (status 5); one
 * without finishes the task (pending list, record dropped, 100053 to the page).
 */
public class AppChangeBrocastreceiver extends BroadcastReceiver {

	private static WeakReference<Handler> handlerRef;

	public static void setHandler(Handler handler) {
		handlerRef = handler == null ? null : new WeakReference<Handler>(handler);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getData() == null) {
			return;
		}
		String pkg = intent.getData().getSchemeSpecificPart();
		DownloadDao dao = DownloadDao.getInstance(context);
		DownloadData data = dao.getByPackage(pkg);
		Logger.debug("devuser", "package added:" + pkg + " record:" + (data != null));
		if (data == null) {
			return;
		}
		String countDown = data.getCountDownValue();
		// A countdown of null, "" or "0" counts as none, e.g. "3" waits for the trial while "0"
		// finishes the task now.
		if (countDown != null && !"".equals(countDown) && !"0".equals(countDown)) {
			data.setDownloadStatus(5);
			dao.insert(data);
			MessageUtil.send(context, MessageUtil.getResportInstallAction(context, data.getTaskId()),
					data.getTaskId());
		} else {
			PendingTaskStore.addPendingPackage(context, pkg);
			dao.delete(pkg);
			TaskFlagStore.setTaskRunning(false);
			Handler handler = handlerRef == null ? null : handlerRef.get();
			if (handler != null) {
				handler.sendEmptyMessage(100053);
			}
		}
	}
}
