/*
 * Base of the side screens. onCreate sets the layout a subclass names, then calls initViews before
 * initData, so data code can rely on bound views. It also owns one loading dialog, made on first
 * use and dismissed before destroy.
 */
package com.dalrozo.vj.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalrozo.vj.utils.ResourceUtil;

/**
 * Sets the layout, then binds the views, then fills them: initData runs after initViews.
 */
public abstract class BaseActivity extends Activity {
	protected boolean initialized = false;
	/**
	 * Made by the first showLoading and reused after that; hideLoading and onDestroy only dismiss
	 * it.
	 */
	private ProgressDialog loadingDialog;

	public abstract int getLayoutId();

	public abstract void initViews();

	public abstract void initData();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		initViews();
		initData();
	}

	/**
	 * For the side screens: the header's back closes the screen, and the header shows the title.
	 */
	protected void initHeader(String title) {
		// Both views are looked up by name through ResourceUtil, so every layout that calls this
		// must hold views named back and title.
		findViewById(ResourceUtil.getViewId(this, "back")).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(ResourceUtil.getViewId(this, "title"))).setText(title);
	}

	public void showLoading() {
		if (loadingDialog == null) {
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setMessage("加载中…");
		}
		// Skips a finishing activity and an already showing dialog, so repeated calls show it
		// once.
		if (!isFinishing() && !loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	public void hideLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissed before super.onDestroy, so a showing dialog is not left attached to the
		// closing window.
		hideLoading();
		super.onDestroy();
	}
}
