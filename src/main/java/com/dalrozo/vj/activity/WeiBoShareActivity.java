/*
 * initData builds the share text once and shows it; the send button, bound earlier in initViews,
 * reads that field only when pressed. Sending targets only the Weibo package, and the 5000 result
 * is set only after the send intent has started.
 */
package com.dalrozo.vj.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrozo.vj.model.TaskData;
import com.dalrozo.vj.utils.ResourceUtil;

/**
 * Shows the share text of a task (extra "data", its short link set). Send hands it to Weibo and
 * returns 5000, on which the wall reloads; back returns without sharing.
 */
public class WeiBoShareActivity extends BaseActivity {
	/**
	 * Title, a fixed line and the short link, joined by newlines; set in initData, which runs
	 * before any click can happen.
	 */
	String shareText;

	@Override
	public int getLayoutId() {
		return ResourceUtil.getLayoutId(this, "vj_activity_weibo_share");
	}

	@Override
	public void initViews() {
		initHeader("分享到微博");
		findViewById(ResourceUtil.getViewId(this, "share_send")).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// With the package fixed there is no chooser: if Weibo is absent, startActivity
				// throws and the toast branch runs.
				intent.setPackage("com.sina.weibo");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(WeiBoShareActivity.this, "未安装微博", Toast.LENGTH_SHORT).show();
					// Leaves without setResult or finish, so the screen stays open and the wall
					// does not get 5000.
					return;
				}
				setResult(5000);
				finish();
			}
		});
	}

	@Override
	public void initData() {
		TaskData task = (TaskData) getIntent().getSerializableExtra("data");
		shareText = task.getTitle() + "\n点击链接查看详情\n" + task.getShortUrl();
		((TextView) findViewById(ResourceUtil.getViewId(this, "share_text"))).setText(shareText);
	}
}
