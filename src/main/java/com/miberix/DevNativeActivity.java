/*
 * MyTask is posted to the activity's own handler and reposts itself every 50 ms, sending message 0
 * with each new progress. The IVJAPI.init callback calls finish whatever the status, which
 * switches the task to fixed steps and then message 1. onDestroy sets stopped so no further repost
 * happens, though a run already queued still executes once.
 */
package com.miberix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalrozo.vj.activity.QdiActivity;
import com.dalrozo.vj.listener.IVJAPI;

/**
 * The launcher: a progress bar that MyTask drives while the media id is checked,
 * then the offer wall.
 */
public class DevNativeActivity extends Activity {
	/** The media id this app is registered with on the task server. */
	static final String MEDIA_ID = "vj-demo-media";

	private ProgressBar progressBar;
	private TextView percentView;
	private MyTask task;

	/** Message 0 carries the progress to show; message 1 opens the wall. */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// obj is always the boxed Integer that MyTask put in.
				int progress = (Integer) msg.obj;
				progressBar.setProgress(progress);
				percentView.setText(progress + "%");
			} else if (msg.what == 1) {
				progressBar.setProgress(100);
				percentView.setText("100%");
				startActivity(new Intent(DevNativeActivity.this, QdiActivity.class));
				// Finishing the launcher means back from the wall does not return to it.
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vj_activity_dev);
		progressBar = (ProgressBar) findViewById(R.id.dev_progress);
		percentView = (TextView) findViewById(R.id.dev_percent);
		task = new MyTask(this);
		// The first run happens on a later main-loop pass, not inside onCreate.
		handler.post(task);
		IVJAPI.init(this, MEDIA_ID, new IVJAPI.StateListener() {

			@Override
			public void appidStatus(int status) {
				task.finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		task.stop();
		super.onDestroy();
	}

	static class MyTask implements Runnable {
		int ticks;
		boolean finishing;
		/**
		 * level sets the curve's span: it peaks at level * 20 ticks, 60 for the default 3.
		 */
		int level;
		int progress;
		int step;
		boolean stopped;
		final DevNativeActivity activity;

		MyTask(DevNativeActivity activity) {
			this.activity = activity;
			this.ticks = 0;
			this.finishing = false;
			this.level = 3;
			this.progress = 0;
			this.step = 0;
			this.stopped = false;
		}

		/**
		 * Restarts the curve with a new level, leaving step and stopped as they were.
		 */
		void reset(int level) {
			this.ticks = 0;
			this.level = level;
			this.finishing = false;
			this.progress = 0;
		}

		void finish() {
			this.finishing = true;
			// From 98 or 99 step is left unchanged, even at 0, which does no harm because the next
			// run already meets the >= 98 check.
			if (this.progress < 98) {
				// Spreads the remaining distance over about five ticks: from 40, step is 12 and reaches 100
				// after five runs.
				this.step = (100 - this.progress) / 5;
				// From 96 or 97 the division gives 0, which would never reach completion.
				if (this.step == 0) {
					this.step = 1;
				}
			}
		}

		void stop() {
			this.stopped = true;
		}

		@Override
		public void run() {
			if (!this.finishing) {
				++this.ticks;
				// At one tick per 50 ms, 600 ticks forces finishing after about 30 seconds.
				if (this.ticks == 600) {
					this.finish();
				} else if (this.progress < 98 && this.ticks < this.level * 20 - 1) {
					// Parabolic progress curve that peaks near 100 at ticks == level * 20
					float quadratic = 1f / (this.level * 2 * this.level * 2);
					float linear = 10f / this.level;
					// With level 3, tick 30 gives -25 + 100 = 75 and tick 52 gives 98; after that
					// progress < 98 fails and nothing is sent until finish or tick 600.
					this.progress = (int) (quadratic * (-this.ticks * this.ticks) + linear * this.ticks);
					this.activity.handler.obtainMessage(0, Integer.valueOf(this.progress)).sendToTarget();
				}
			} else {
				this.progress += this.step;
				// A sum of 98 or more shows as 100, e.g. 88 + 12 = 100.
				if (this.progress >= 98) {
					this.progress = 100;
					this.activity.handler.obtainMessage(1).sendToTarget();
					// Returning here skips reposting, so message 1 is sent once.
					return;
				}

				this.activity.handler.obtainMessage(0, Integer.valueOf(this.progress)).sendToTarget();
			}

			if (!this.stopped) {
				this.activity.handler.postDelayed(this, 50L);
			}
		}
	}
}
