package com.dalrozo.vj.activity;

import android.view.View;
import android.widget.TextView;

import com.dalrozo.vj.utils.PendingTaskStore;
import com.dalrozo.vj.utils.ResourceUtil;

/**
 * The income page the wall's header strip opens: its title and the user's id.
 */
public class MyincomeActivity extends BaseActivity {

	@Override
	public int getLayoutId() {
		return ResourceUtil.getLayoutId(this, "vj_activity_income");
	}

	@Override
	public void initViews() {
		findViewById(ResourceUtil.getViewId(this, "back")).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void initData() {
		((TextView) findViewById(ResourceUtil.getViewId(this, "title"))).setText("我的收益");
		((TextView) findViewById(ResourceUtil.getViewId(this, "income_user"))).setText("用户ID：" + PendingTaskStore.userId);
	}
}
