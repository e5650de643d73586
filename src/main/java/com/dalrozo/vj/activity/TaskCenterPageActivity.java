/*
 * Share task screen: initData reads the TaskData passed under qdidata, writes its title and starts
 * an asynchronous icon load through ImageLoader, which can finish after this method returns.
 */
package com.dalrozo.vj.activity;

import android.widget.ImageView;
import android.widget.TextView;

import com.dalrozo.vj.model.TaskData;
import com.dalrozo.vj.net.ImageLoader;
import com.dalrozo.vj.utils.ResourceUtil;

/**
 * The page of a share task (extra "qdidata"): its icon and title under a header with back.
 */
public class TaskCenterPageActivity extends BaseActivity {

	@Override
	public int getLayoutId() {
		return ResourceUtil.getLayoutId(this, "vj_activity_taskcenter");
	}

	@Override
	public void initViews() {
		initHeader("分享任务");
	}

	@Override
	public void initData() {
		// The opener must put a TaskData under this key; the cast relies on it.
		TaskData task = (TaskData) getIntent().getSerializableExtra("qdidata");
		((TextView) findViewById(ResourceUtil.getViewId(this, "center_title"))).setText(task.getTitle());
		ImageLoader.display((ImageView) findViewById(ResourceUtil.getViewId(this, "center_icon")), task.getIconUrl(), this);
	}
}
