/*
 * Each start command looks up the package's DownloadDao record and schedules one delayed Runnable
 * on the main looper; pending counts those not yet run, so several countdowns can overlap and the
 * service stops only when the count falls back to 0. The broadcast actions end with the package
 * name, so only the detail receiver built for that package matches them.
 */
package com.dalrozo.vj.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.dalrozo.vj.activity.ActivityHelper;
import com.dalrozo.vj.activity.QdiActivity;
import com.dalrozo.vj.dao.DownloadDao;
import com.dalrozo.vj.model.DownloadData;
import com.dalrozo.vj.model.MessageUtil;

/**
 * Times the trial of an opened app (extra "packageName") for its record's countdown seconds, then
 * ends the task and brings the open wall back. Stops when no countdown is left.
 */
public class DownloadService extends Service {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private int pending;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String pkg = intent == null ? null : intent.getStringExtra("packageName");
		final DownloadData data = DownloadDao.getInstance(this).getByPackage(pkg);
		Logger.debug("devuser", "count down:" + pkg + " record:" + (data != null));
		if (data == null) {
			MessageUtil.send(this, "com.message_count_down_faile" + pkg, null);
			// A start without a record stops the service only when no other countdown is still
			// waiting.
			if (pending == 0) {
				stopSelf();
			}
			return START_NOT_STICKY;
		}
		long seconds = 0;
		try {
			// A null or unparsable value leaves 0 and a negative one clamps to 0, so the Runnable
			// runs on the next main-loop pass; "3" waits 3000 ms.
			seconds = Math.max(Long.parseLong(data.getCountDownValue().trim()), 0);
		} catch (Exception e) {
			Logger.error("devuser", "count down value: " + data.getCountDownValue());
		}
		pending++;
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				DownloadDao.getInstance(DownloadService.this).delete(pkg);
				TaskFlagStore.setTaskRunning(false);
				MessageUtil.send(DownloadService.this, "com.message_count_down_succee" + pkg, data.getTaskId());
				if (ActivityHelper.getActivity() != null) {
					Intent wall = new Intent(DownloadService.this, QdiActivity.class);
					wall.putExtra("taskinfo", "taskinfo");
					wall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(wall);
				}
				if (--pending == 0) {
					stopSelf();
				}
			}
		}, seconds * 1000);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
