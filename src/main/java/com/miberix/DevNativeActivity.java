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
 * The launcher: a progress bar that DevNativeActivity$MyTask drives while the media id is checked,
 * then the offer wall.
 */
public class DevNativeActivity extends Activity {
	/** The media id this app is registered with on the task server. */
	static final String MEDIA_ID = "vj-demo-media";

	private ProgressBar progressBar;
	private TextView percentView;
	private DevNativeActivity$MyTask task;

	/** Message 0 carries the progress to show; message 1 opens the wall. */
	final Handler s = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				int progress = (Integer) msg.obj;
				progressBar.setProgress(progress);
				percentView.setText(progress + "%");
			} else if (msg.what == 1) {
				progressBar.setProgress(100);
				percentView.setText("100%");
				startActivity(new Intent(DevNativeActivity.this, QdiActivity.class));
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
		task = new DevNativeActivity$MyTask(this);
		s.post(task);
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
}
