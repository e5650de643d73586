/*
 * Income screen: lays out vj_activity_income, sets the header title through initHeader, then
 * writes the stored user id from PendingTaskStore into the income_user view.
 */
package com.dalrozo.vj.activity;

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
		initHeader("我的收益");
	}

	@Override
	public void initData() {
		((TextView) findViewById(ResourceUtil.getViewId(this, "income_user"))).setText("用户ID：" + PendingTaskStore.userId);
	}
}
