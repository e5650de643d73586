/*
 * start writes a status-1 record, then a worker thread runs download, which reports through
 * DownloadEventHub as it streams. The result hops back to the main looper, where the same record
 * object is written again as 3 with the file path or 4 without. That main-thread step then
 * broadcasts the success or failure action for the task, sends 100050 to the caller's handler, and
 * hands a good file to ApkInstaller.
 */
package com.dalrozo.vj.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dalrozo.vj.dao.DownloadDao;
import com.dalrozo.vj.model.DownloadData;
import com.dalrozo.vj.model.MessageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a task's APK on a worker thread; taskKey is its address and the tag of its events.
 * The outcome is handled on the main thread.
 */
public class DownloadTask {

	public void start(final String taskKey, String packageName, String apkFileName, String countDown,
			Context context, final Handler handler, final String taskId) {
		final Context app = context.getApplicationContext();
		final DownloadDao dao = DownloadDao.getInstance(app);
		final DownloadData data = new DownloadData();
		data.setTaskId(taskId);
		data.setPackageName(packageName);
		data.setCountDownValue(countDown);
		data.setDownloadStatus(1);
		dao.insert(data);
		final File file = new File(app.getExternalFilesDir(null), apkFileName);
		new Thread(new Runnable() {

			@Override
			public void run() {
				final boolean ok = download(taskKey, file);
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						data.setDownloadStatus(ok ? 3 : 4);
						data.setFilePath(ok ? file.getAbsolutePath() : null);
						dao.insert(data);
						MessageUtil.send(app, ok ? MessageUtil.getDownloadSuccessAction(app, taskId)
								: MessageUtil.getDownloadFaileAction(app, taskId), taskId);
						handler.sendEmptyMessage(100050);
						if (ok) {
							try {
								ApkInstaller.install(file, app);
							} catch (Exception e) {
								Logger.error("devuser", "install: " + e);
							}
						}
					}
				});
			}
		}).start();
	}

	/** True when the whole body reached the file; finished is sent only then. */
	static boolean download(String taskKey, File file) {
		HttpURLConnection conn = null;
		try {
			DownloadEventHub.started(taskKey);
			conn = (HttpURLConnection) new URL(taskKey).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// Any status but 200, e.g. 206 or 404, goes to the catch, which deletes the file and
			// returns false.
			if (conn.getResponseCode() != 200) {
				throw new Exception("HTTP " + conn.getResponseCode());
			}
			// getContentLength gives -1 when the length is unknown; that becomes 0, so progress
			// events then carry max 0.
			float total = Math.max(conn.getContentLength(), 0);
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buf = new byte[8192];
				long done = 0;
				for (int n; (n = in.read(buf)) != -1;) {
					out.write(buf, 0, n);
					done += n;
					// One event per read of at most 8192 bytes, e.g. after 512 of 2048 bytes the
					// event is (512, 2048).
					DownloadEventHub.progress(done, total, taskKey);
				}
			} finally {
				// Both streams close even when a read or write throws, and the exception still
				// reaches the outer catch.
				out.close();
				in.close();
			}
			DownloadEventHub.finished(taskKey);
			return true;
		} catch (Exception e) {
			Logger.error("devuser", "download failed " + taskKey + ": " + e);
			file.delete();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
