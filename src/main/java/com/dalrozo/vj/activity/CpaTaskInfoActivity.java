/*
 * Shows the detail page for one reward task taken from the intent and runs a small state machine
 * behind a single action button that downloads, installs or opens the task's app. initData reads
 * the task, fills the views and wires listeners; onResume then derives `state` from the download
 * record stored under the package name and relabels the button. Most clicks first send a request
 * to the task's request URL and only go on when the response has a "result" of "1". Outcomes come
 * back through DownloadEventHub callbacks, the messageHandler fed by receivers, and the native ad
 * listener. `busy` blocks repeat clicks while a request is in flight, and resultPending makes
 * leaving return result 1000.
 */
package com.dalrozo.vj.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobads.appoffers.data.NativeDownloadListener;
import com.baidu.mobads.appoffers.data.NativeResponse;
import com.dalrozo.vj.dao.DownloadDao;
import com.dalrozo.vj.model.CpaTaskData;
import com.dalrozo.vj.model.DownloadData;
import com.dalrozo.vj.model.MessageUtil;
import com.dalrozo.vj.net.HttpRequester;
import com.dalrozo.vj.net.HttpRequester.RequestCallback;
import com.dalrozo.vj.net.ImageLoader;
import com.dalrozo.vj.outside.android.xutils.exception.HttpException;
import com.dalrozo.vj.utils.AmountFormatter;
import com.dalrozo.vj.utils.ApkInstaller;
import com.dalrozo.vj.utils.AppChangeBrocastreceiver;
import com.dalrozo.vj.utils.DownloadEventHub;
import com.dalrozo.vj.utils.DownloadEventHub.DownloadEventListener;
import com.dalrozo.vj.utils.DownloadService;
import com.dalrozo.vj.utils.DownloadTask;
import com.dalrozo.vj.utils.Logger;
import com.dalrozo.vj.utils.PendingTaskStore;
import com.dalrozo.vj.utils.ResourceUtil;
import com.dalrozo.vj.utils.TaskFlagStore;
import com.dalrozo.vj.utils.XlmobiDonwloadDataProviderReceiver;

import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers itself with DownloadEventHub in onResume, so it receives download events for any tag;
 * each callback compares the tag with taskKey and applies changes on the UI thread.
 */
public class CpaTaskInfoActivity extends BaseActivity implements
		DownloadEventListener {

	/**
	 * Read from the "qdiAliad" intent extra in initData; almost every method dereferences it, so
	 * none of them may run before initData.
	 */
	CpaTaskData taskData;

	// back and title
	private RelativeLayout backLayout;
	private TextView headerTitleView;

	// info area
	private LinearLayout tagLayout;
	private ImageView iconView;
	private TextView titleView;
	private TextView fileSizeView;
	private TextView info1View;
	private TextView info2View;
	
	// download progress
	ProgressBar progressBar;

	// gallery
	private HorizontalScrollView scrollView;
	private LinearLayout galleryLayout;

	private LinearLayout taskButtonLayout;
	private TextView detailView;

	private LinearLayout flowLayout;
	TextView tab1View;
	TextView tab2View;

	private TextView rewardView;
	private TextView unitView;
	TextView stateButton;

	// state button
	private final int STATE_IDLE = 0;
	private final int STATE_DOWNLOADING = 1;
	private final int STATE_INSTALL = 2;
	private final int STATE_OPEN = 3;
	private final int STATE_CONTINUE = 4;
	private final int STATE_REFRESH = 5;

	/**
	 * Changed by network callbacks, handler messages and onResume, but the label only follows it
	 * when updateStateButton runs, at the end of onResume and on message 100013; other changes
	 * show on the button only at the next resume.
	 */
	int state = STATE_IDLE;
	/**
	 * Set when a request to the task URL starts and cleared in its callbacks; while true, clicks
	 * in the idle, install, open and continue states do nothing.
	 */
	boolean busy = false;

	/**
	 * True when the task's source type is anything other than "0"; an idle click then goes through
	 * the native ad instead of DownloadTask.
	 */
	private boolean nativeAdMode = false;

	/**
	 * Compared with the tag of every download event; it stays empty until bindTaskData copies the
	 * task key.
	 */
	String taskKey = "";
	/**
	 * Replaced on each onResume outside STATE_REFRESH after the previous instance is unregistered;
	 * onDestroy unregisters the current one.
	 */
	public XlmobiDonwloadDataProviderReceiver downloadReceiver;
	DownloadDao downloadDao;
	/**
	 * Looked up by package in onResume; startInstall re-reads the record by this record's package
	 * name once the server confirms.
	 */
	DownloadData downloadData;
	/**
	 * Set in bindTaskData and used as the launch target when opening the app.
	 */
	private String packageName = "";
	/**
	 * Derived as packageName + ".apk", so package "a.b" downloads to "a.b.apk".
	 */
	private String apkFileName = "";
	/**
	 * Keeps the last toast the button logic showed so both back paths can cancel it when the page
	 * closes.
	 */
	Toast toast;

	/**
	 * When true, leaving through the header back button or the back key sets result 1000; messages
	 * 100051 (for another task) and 100053 set it.
	 */
	boolean resultPending = false;

	/**
	 * Multiplies by display density and rounds to the nearest pixel by adding 0.5 before the cast:
	 * 10 at density 1.5 gives 15.5, which becomes 15.
	 */
	public static int dipToPx(Context context, float dp) {
		return (int) ((dp * context.getResources().getDisplayMetrics().density) + 0.5F);
	}

	/**
	 * Removes every whitespace character, including spaces inside a step, so "a b | c" becomes
	 * "ab|c". Null gives an empty string, which split turns into one empty step.
	 */
	public static String stripWhitespace(String str) {
		if (str != null) {
			Pattern pattern = Pattern.compile("\\s*|\t|\r|\n");
			Matcher matcher = pattern.matcher(str);
			return matcher.replaceAll("");
		} else {
			return "";
		}
	}

	/**
	 * The parameter hides the field. The continue and refresh states also show a long toast, and
	 * refresh switches the background to the red drawable.
	 */
	private void updateStateButton(int state) {
		switch (state) {
		case STATE_IDLE:
			stateButton.setText("立即下载");
			break;
		case STATE_DOWNLOADING:
			stateButton.setText("下载中");
			break;
		case STATE_INSTALL:
			stateButton.setText("立即安装");
			break;
		case STATE_OPEN:
			stateButton.setText("打开");
			break;
		case STATE_CONTINUE:
			toast = Toast.makeText(this, "体验时间还不够哦，请点击继续体验3分钟后即获得奖励",
					Toast.LENGTH_LONG);
			toast.show();
			stateButton.setText("继续体验");
			break;
		case STATE_REFRESH:
			toast = Toast.makeText(this, "任务进行中，返回列表刷新", Toast.LENGTH_LONG);
			toast.show();
			stateButton.setText("立即下载");
			stateButton.setBackgroundResource(ResourceUtil.getDrawableId(this,
					"vj_task_red_bg"));

			break;
		default:
			break;
		}
	}

	/**
	 * Installs the APK at the record's file path after a 500 ms pause. A blank path returns with
	 * no action. If the file no longer exists, the record is removed and a new download starts
	 * through connectThenDownload.
	 */
	private void installDownloadedFile(DownloadData downloadData) {
		if (downloadData == null) {
			try {
				downloadDao = DownloadDao.getInstance(this);
				
				downloadDao.delete(downloadData.getPackageName());
				connectThenDownload();
				return;
			} catch (Exception e) {
				connectThenDownload();
				Logger.error("devuser", e.getMessage());
			}
			return;
		}
		String name = downloadData.getFilePath();
		Logger.debug("devuser", "package app  name:" + name);
		if (name == null || "".equals(name.trim())) {
			return;
		}

		File f = new File(name);

		Logger.debug("devuser", "f.exists():" + f.exists());

		if (f.exists()) {
			try {
				// Blocks the calling thread for half a second before handing the file to
				// ApkInstaller.
				Thread.sleep(500);
				ApkInstaller.install(f, this);

			} catch (FileNotFoundException e) {

				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			// A record without its file means the download has to be redone, so the old record is
			// deleted before restarting.
			downloadDao.delete(downloadData.getPackageName());
			connectThenDownload();
		}
	}

	/**
	 * Called with the current `state`. Open and continue both try to launch the app first: if the
	 * launch fails the app is downloaded again, otherwise the server is told and the countdown
	 * begins.
	 */
	private void onStateButtonClicked(int state) {
		switch (state) {
		case STATE_IDLE:
			if (!busy) {
				Logger.debug("devuser", "2");
				if (nativeAdMode) {
					connectThenOpenNativeAd();
				} else {
					// A non-null status-1 list leads to the running-task check, so another
					// download cannot start while TaskFlagStore reports a task running; a null
					// list goes straight to the download.
					if (downloadDao.getByStatus(1) != null) {

						Logger.debug(
								"devuser",
								"3:"
										+ downloadDao.getByStatus(1)
												.size());

						if (TaskFlagStore.isTaskRunning()) {
							toast = Toast.makeText(this, "您正在进行别的任务",
									Toast.LENGTH_LONG);
							toast.show();
						} else {
							connectThenDownload();
						}

					} else {
						Logger.debug("devuser", "4");
						connectThenDownload();
					}
				}

			}
			break;
		case STATE_DOWNLOADING:
			Logger.debug("devuser", "clickStateBtn:state_downloading");
			break;
		case STATE_INSTALL:
			if (!busy) {
				startInstall();
			}
			break;
		case STATE_OPEN:
			if (!busy) {
				Logger.debug("devuser", "clickStateBtn:state_open:" + packageName);
				// openDownloadedApk sets state to STATE_CONTINUE whether or not the launch
				// succeeds.
				if (!openDownloadedApk(packageName)) {
					connectThenDownload();
				} else {
					connectThenOpen();
				}

			}
			break;
		case STATE_CONTINUE:
			if (!busy) {
				Logger.debug("devuser", "clickStateBtn:state_continue_open:"
						+ packageName);
				if (!openDownloadedApk(packageName)) {
					connectThenDownload();
				} else {
					connectThenOpen();
				}
			}
			break;
		case STATE_REFRESH:
			toast = Toast.makeText(this, "任务进行中，返回列表刷新", Toast.LENGTH_LONG);
			toast.show();
			break;
		default:
			break;
		}
	}

	/**
	 * Builds one row per "|"-separated reward step, taking its reward from getStepRewards at the
	 * same index, so that list needs at least as many entries as there are steps. stepNumber 0
	 * greys every row; otherwise only row stepNumber - 1 turns blue, so 2 with three steps
	 * highlights the second row.
	 */
	private void showFlowSteps(int stepNumber) {

		String allStep = stripWhitespace(taskData.getRewardSteps());
		String[] steps = allStep.split("\\|");

		if (steps != null) {
			flowLayout.removeAllViews();

			for (int i = 0; i < steps.length; i++) {
				View itemView = LayoutInflater.from(this).inflate(
						ResourceUtil.getLayoutId(this,
								"vj_layout_cpa_task_process"), null);

				TextView infoLeft = (TextView) itemView
						.findViewById(ResourceUtil.getViewId(this, "info_left"));
				TextView infoCenter = (TextView) itemView
						.findViewById(ResourceUtil.getViewId(this, "info_center"));
				TextView infoRight = (TextView) itemView
						.findViewById(ResourceUtil.getViewId(this, "info_right"));

				infoLeft.setText(String.valueOf(i + 1));
				infoCenter.setText(steps[i]);

				if (stepNumber == 0) {
					infoCenter.setTextColor(getResources().getColor(
							ResourceUtil.getColorId(this, "vj_textgray")));
					infoRight.setTextColor(getResources().getColor(
							ResourceUtil.getColorId(this, "vj_textgray")));
					infoRight.setBackgroundResource(ResourceUtil.getDrawableId(this,
							"vj_task_red_bg"));
				} else {
					if (i == stepNumber - 1) {
						infoCenter.setTextColor(getResources().getColor(
								ResourceUtil.getColorId(this, "vj_textblack")));
						infoRight.setTextColor(getResources().getColor(
								ResourceUtil.getColorId(this, "vj_white")));
						infoRight.setBackgroundResource(ResourceUtil
								.getDrawableId(this, "vj_task_blue_bg"));

					} else {
						infoCenter.setTextColor(getResources().getColor(
								ResourceUtil.getColorId(this, "vj_textgray")));
						infoRight.setTextColor(getResources().getColor(
								ResourceUtil.getColorId(this, "vj_textgray")));
						infoRight.setBackgroundResource(ResourceUtil.getDrawableId(this,
								"vj_task_red_bg"));
					}

				}

				// Reward text is "+" followed by the formatted amount of the step at the same
				// index.
				infoRight.setText("+"
						+ AmountFormatter.format(taskData.getStepRewards().get(i)));

				flowLayout.addView(itemView);

			}
		}
	}

	/**
	 * Differs from showFlowSteps in indexing: row stepNumber itself is highlighted, and 0
	 * highlights the first row instead of none. With three steps, 2 makes the third row blue and 0
	 * the first.
	 */
	private void showFlowStepsHighlighted(int stepNumber) {

		String allStep = stripWhitespace(taskData.getRewardSteps());
		String[] steps = allStep.split("\\|");

		if (steps != null) {

			flowLayout.removeAllViews();

			for (int i = 0; i < steps.length; i++) {

				View itemView = LayoutInflater.from(this).inflate(
						ResourceUtil.getLayoutId(this,
								"vj_layout_cpa_task_process"), null);

				TextView infoLeft = (TextView) itemView
						.findViewById(ResourceUtil.getViewId(this, "info_left"));
				TextView infoCenter = (TextView) itemView
						.findViewById(ResourceUtil.getViewId(this, "info_center"));
				TextView infoRight = (TextView) itemView
						.findViewById(ResourceUtil.getViewId(this, "info_right"));

				infoLeft.setText(String.valueOf(i + 1));
				infoCenter.setText(steps[i]);

				if ((stepNumber == 0 && i == 0) || i == stepNumber) {
					infoCenter.setTextColor(getResources().getColor(
							ResourceUtil.getColorId(this, "vj_textblack")));
					infoRight.setTextColor(getResources().getColor(
							ResourceUtil.getColorId(this, "vj_white")));
					infoRight.setBackgroundResource(ResourceUtil.getDrawableId(this,
							"vj_task_blue_bg"));
				} else {
					infoCenter.setTextColor(getResources().getColor(
							ResourceUtil.getColorId(this, "vj_textgray")));
					infoRight.setTextColor(getResources().getColor(
							ResourceUtil.getColorId(this, "vj_textgray")));
					infoRight.setBackgroundResource(ResourceUtil.getDrawableId(this,
							"vj_task_red_bg"));
				}

				infoRight.setText("+"
						+ AmountFormatter.format(taskData.getStepRewards().get(i)));
				flowLayout.addView(itemView);

			}
		}
	}

	/**
	 * Returns whether ApkInstaller could launch the package; a false result makes the click
	 * handler download again.
	 */
	private boolean openDownloadedApk(final String packageName) {
		Logger.debug("devuser", "openDownloadApk:" + packageName);
		boolean result = ApkInstaller.openApp(this, packageName);
		state = STATE_CONTINUE;
		return result;
	}

	/**
	 * Wraps one screenshot in a centered container of fixed width for the horizontal gallery; the
	 * grey background and 2 px padding frame the image loaded from the URL.
	 */
	private View createImageItem(final String imgUrl) {

		LinearLayout mLinLayout = new LinearLayout(CpaTaskInfoActivity.this);
		int width = dipToPx(
				CpaTaskInfoActivity.this,
				getResources().getDimension(
						ResourceUtil.getDimenId(this,
								"vj_taskinfo_imgs_linear_w")));
		mLinLayout.setLayoutParams(new LinearLayout.LayoutParams(width,
				LinearLayout.LayoutParams.MATCH_PARENT));

		mLinLayout.setGravity(Gravity.CENTER);
		ImageView imageView = new ImageView(CpaTaskInfoActivity.this);
		ImageLoader.display(imageView, imgUrl,
				CpaTaskInfoActivity.this);

		imageView.setBackgroundColor(Color.rgb(95, 95, 95));
		imageView.setPadding(2, 2, 2, 2);

		imageView.setLayoutParams(new LinearLayout.LayoutParams(
				dipToPx(
						CpaTaskInfoActivity.this,
						getResources().getDimension(
								ResourceUtil.getDimenId(this,
										"vj_taskinfo_imgs_iv_w"))),
				dipToPx(
						CpaTaskInfoActivity.this,
						getResources().getDimension(
								ResourceUtil.getDimenId(this,
										"vj_taskinfo_imgs_iv_h")))));
		mLinLayout.addView(imageView);
		return mLinLayout;
	}

	/**
	 * Finds each view by resource name through ResourceUtil; must run before initData, which uses
	 * the header, unit view, tabs and state button.
	 */
	private void bindViews() {
		// header
		backLayout = (RelativeLayout) findViewById(ResourceUtil.getViewId(this, "back"));
		headerTitleView = (TextView) findViewById(ResourceUtil.getViewId(this, "title"));

		// task info
		iconView = (ImageView) findViewById(ResourceUtil.getViewId(this, "iv"));
		tagLayout = (LinearLayout) findViewById(ResourceUtil.getViewId(this, "tag"));
		titleView = (TextView) findViewById(ResourceUtil.getViewId(this, "tv_title"));
		fileSizeView = (TextView) findViewById(ResourceUtil.getViewId(this, "tv_filesize"));
		info1View = (TextView) findViewById(ResourceUtil.getViewId(this, "tv_info1"));
		info2View = (TextView) findViewById(ResourceUtil.getViewId(this, "tv_info2"));

		// Task flow
		flowLayout = (LinearLayout) findViewById(ResourceUtil.getViewId(this, "taskflow"));
		rewardView = (TextView) findViewById(ResourceUtil.getViewId(this, "reward"));

		// info area has 2 tabs
		tab1View = (TextView) findViewById(ResourceUtil.getViewId(this, "task11"));
		tab2View = (TextView) findViewById(ResourceUtil.getViewId(this, "task12"));

		// gallery
		scrollView = (HorizontalScrollView) findViewById(ResourceUtil
				.getViewId(this, "scrollview"));
		galleryLayout = (LinearLayout) findViewById(ResourceUtil
				.getViewId(this, "gallery"));

		// task button
		taskButtonLayout = (LinearLayout) findViewById(ResourceUtil.getViewId(this,
				"taskbtn"));
		stateButton = (TextView) findViewById(ResourceUtil.getViewId(this,
				"downloadstate"));

		// detail
		detailView = (TextView) findViewById(ResourceUtil.getViewId(this,
				"detailprofile"));

		unitView = (TextView) findViewById(ResourceUtil.getViewId(this, "cpaunit"));
		
		progressBar=(ProgressBar)findViewById(ResourceUtil.getViewId(this, "progressbar"));
	}

	/**
	 * Reports to the task URL before installing, and only a "result" of "1" goes on to
	 * installDownloadedFile. Failures and other results leave state at STATE_INSTALL, so the next
	 * click retries.
	 */
	private void startInstall() {
		stateButton.setText("正在安装");
		busy = true;

		new HttpRequester().request(this, taskData.getRequestUrl(),
				new RequestCallback<JSONObject>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						stateButton.setText("正在安装");
						Toast.makeText(CpaTaskInfoActivity.this, "网络连接不稳定，请稍后再试",
								Toast.LENGTH_SHORT).show();
						state = STATE_INSTALL;
						busy = false;
					}

					@Override
					public void onError(String code, String msg) {
						state = STATE_INSTALL;
						busy = false;
					}

					@Override
					public void onSuccess(JSONObject data, boolean isCache) {
						if ("1".equals(data.optString("result"))) {
							installDownloadedFile(downloadDao
									.getByPackage(downloadData.getPackageName()));
						} else {
							state = STATE_INSTALL;
						}
						busy = false;
					}
				});

	}

	/**
	 * Takes the ad response stored under the task name, records an impression and a click on the
	 * state button, and lets the SDK download. The listener updates button and bar and stores the
	 * installed flag under "package_taskName", the key onResume checks.
	 */
	final void clickNativeAd() {

		final NativeResponse response = QdiActivity.nativeResponses.get(taskData.getTaskName());

		response.recordImpression(stateButton);
		// the click area view is the state button
		response.handleClick(stateButton, new NativeDownloadListener() {
			@Override
			public void onFailed(String reason) {
				TaskFlagStore.setAppInstalled(
						taskData.getPackageName() + "_" + taskData.getTaskName(), false);
				busy = false;
				// Only a failed ad download clears busy; progress and install leave it set.
				stateButton.setText("重新下载");
				Logger.info(
						"devuser",
						String.format("download %s failed",
								response.getAppName()));

			}

			@Override
			public void onProgress(int percent) {
				TaskFlagStore.setAppInstalled(
						taskData.getPackageName() + "_" + taskData.getTaskName(), false);
				stateButton.setText("下载中" + percent + "%");
				Logger.info(
						"devuser",
						String.format("download %s: %d%% ",
								response.getAppName(), percent));
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(percent);
			}

			@Override
			public void onInstalled() {
				TaskFlagStore.setAppInstalled(
						taskData.getPackageName() + "_" + taskData.getTaskName(), true);
				progressBar.setVisibility(View.INVISIBLE);
			}
		});

	}
	

	/**
	 * Same request flow as connectThenDownload, but a confirmed result hands off to clickNativeAd
	 * and busy stays set until that listener reports a failure.
	 */
	private void connectThenOpenNativeAd() {
		stateButton.setText("正在连接");
		busy = true;
		new HttpRequester().request(this, taskData.getRequestUrl(),
				new RequestCallback<JSONObject>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						stateButton.setText("正在连接");
						Toast.makeText(CpaTaskInfoActivity.this, "网络连接不稳定，请稍后再试",
								Toast.LENGTH_SHORT).show();

						state = STATE_IDLE;

						busy = false;

					}

					@Override
					public void onError(String code, String msg) {
						busy = false;
						state = STATE_IDLE;

					}

					@Override
					public void onSuccess(JSONObject data, boolean isCache) {
						if ("1".equals(data.optString("result"))) {
							clickNativeAd();
						} else {
							busy = false;
						}

					}
				});

	}

	/**
	 * Asks the task URL first and starts DownloadTask only when "result" is "1"; otherwise state
	 * returns to idle while the "connecting" label stays until updateStateButton next runs.
	 */
	private void connectThenDownload() {
		stateButton.setText("正在连接");
		busy = true;
		new HttpRequester().request(this, taskData.getRequestUrl(),
				new RequestCallback<JSONObject>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						stateButton.setText("正在连接");
						Toast.makeText(CpaTaskInfoActivity.this, "网络连接不稳定，请稍后再试",
								Toast.LENGTH_SHORT).show();

						state = STATE_IDLE;

						busy = false;

					}

					@Override
					public void onError(String code, String msg) {
						state = STATE_IDLE;

						busy = false;

					}

					@Override
					public void onSuccess(JSONObject data, boolean isCache) {
						if ("1".equals(data.optString("result"))) {

							startDownloadTask();

						} else {

							busy = false;
							state = STATE_IDLE;

						}

					}
				});

	}

	/**
	 * Runs after the app was launched; on confirmation it stores the open and starts the countdown
	 * while state stays STATE_CONTINUE. Any failure resets state to STATE_OPEN so the next click
	 * launches again.
	 */
	private void connectThenOpen() {
		stateButton.setText("正在打开");
		busy = true;
		new HttpRequester().request(this, taskData.getRequestUrl(),
				new RequestCallback<JSONObject>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(CpaTaskInfoActivity.this, "网络连接不稳定，请稍后再试",
								Toast.LENGTH_SHORT).show();
						stateButton.setText("正在打开");
						busy = false;
						state = STATE_OPEN;

					}

					@Override
					public void onError(String code, String msg) {
						busy = false;
						state = STATE_OPEN;

					}

					@Override
					public void onSuccess(JSONObject data, boolean isCache) {
						if ("1".equals(data.optString("result"))) {
							insertDownloadRecord();
							startCountDown();
							busy = false;
						} else {
							busy = false;
							state = STATE_OPEN;
						}
					}

				});
	}

	/**
	 * Inserts only when no record exists for the package, so reopening adds no duplicate; the
	 * record holds the task id, package and countdown value.
	 */
	final void insertDownloadRecord() {
		Logger.debug("devuser", "openAppInsertData:"
				+ downloadDao.getByPackage(packageName));
		if (downloadDao.getByPackage(packageName) == null) {
			DownloadData data = new DownloadData();
			data.setTaskId(taskData.getTaskId());

			Logger.debug("devuser",
					"openAppInsertData:getSchemaURL:"
							+ taskData.getPackageName());
			data.setPackageName(taskData.getPackageName());
			Logger.debug("devuser", "openAppInsertData:" + taskData.getCountDownValue());
			data.setCountDownValue(taskData.getCountDownValue());
			downloadDao.insert(data);

			Logger.debug("devuser",
					"openAppInsertData:dao"
							+ downloadDao.getByPackage(packageName));
		}
	}

	/**
	 * Sets the running flag first so other idle tasks are refused while this one is active. A
	 * countdown flag of "1" passes the task's countdown value and any other flag passes "0";
	 * results return through messageHandler.
	 */
	final void startDownloadTask() {
		TaskFlagStore.setTaskRunning(true);

		DownloadTask task = new DownloadTask();

		if (taskData.getCountDownFlag().equals("1")) {
			task.start(
					taskKey,
					packageName,
					apkFileName,
					taskData.getCountDownValue(),
					CpaTaskInfoActivity.this,
					messageHandler,
					taskData.getTaskId());
		} else {
			task.start(
					taskKey,
					packageName,
					apkFileName,
					"0",
					CpaTaskInfoActivity.this,
					messageHandler,
					taskData.getTaskId());
		}

		state = STATE_DOWNLOADING;

	}

	/**
	 * With countdown flag "1", DownloadService is started with the package and countDown=true and
	 * the running flag stays set. Otherwise no countdown follows, so the record is deleted and the
	 * running flag cleared at once.
	 */
	final void startCountDown() {
		if (taskData.getCountDownFlag().equals("1")) {
			Intent intent = new Intent();
			intent.setClass(CpaTaskInfoActivity.this, DownloadService.class);
			intent.putExtra("packageName", taskData.getPackageName());
			intent.putExtra("countDown", true);
			startService(intent);
		} else {
			downloadDao.delete(taskData.getPackageName());
			TaskFlagStore.setTaskRunning(false);
		}
	}

	/**
	 * Fills the header, summary, gallery and step list, then copies taskKey, packageName and
	 * apkFileName, which later download, event and open calls depend on.
	 */
	private void bindTaskData() {
		if (taskData != null) {
			ImageLoader.display(iconView, taskData.getIconUrl(),
					this);
			titleView.setText(taskData.getTaskName());
			fileSizeView.setText(taskData.getFileSize());

			// The summary gives at most two lines: "a|b|c" shows a and b. The catch covers a null
			// summary.
			try {
				String[] infos = taskData.getSummary().split("\\|");

				if (infos.length == 1) {
					info1View.setText(infos[0]);
				} else {
					info1View.setText(infos[0]);
					info2View.setText(infos[1]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			rewardView.setText(taskData.getReward());

			// gallery
			if (!taskData.getImageUrls().equals("")) {
				// An empty image string hides the gallery; otherwise each "|"-separated URL adds
				// one item, so "u1|u2" adds two.
				String[] imgs = taskData.getImageUrls().split("\\|");

				if (imgs != null) {

					for (int i = 0; i < imgs.length; i++) {

						galleryLayout.addView(createImageItem(imgs[i]));

					}
				} else {
					scrollView.setVisibility(View.GONE);
				}
			} else {
				scrollView.setVisibility(View.GONE);
			}

			String taskType = taskData.getTaskType();
			// The status has to be an integer string; parseInt throws on anything else and nothing
			// here catches it.
			int taskState = Integer.parseInt(taskData.getTaskStatus());

			// Type "1" shows plain steps with no button. Type "2" shows the button and plain steps
			// only at status 0, otherwise reward steps marked up to that status. Type "3" shows
			// reward steps with row `status` highlighted; other types leave the step list
			// unchanged.
			if ("1".equals(taskType)) {// not show button

				showPlainFlowSteps();
				taskButtonLayout.setVisibility(View.GONE);

			} else if ("2".equals(taskType)) {
				// button shown only while task state is 0
				if (taskState == 0) {
					taskButtonLayout.setVisibility(View.VISIBLE);
					showPlainFlowSteps();
				} else {
					taskButtonLayout.setVisibility(View.GONE);
					showFlowSteps(taskState);
				}
			} else if ("3".equals(taskType)) {

				taskButtonLayout.setVisibility(View.GONE);
				showFlowStepsHighlighted(taskState);
			}

			detailView.setText(taskData.getDetail());
			taskKey = taskData.getTaskKey();

			packageName = taskData.getPackageName();
			// the package name is used as the apk file name when downloading
			apkFileName = packageName + ".apk";
			stateButton.setText("立即下载");
		}

	}

	/**
	 * Lists the plain steps with the reward column hidden. A step starting with "注" loses its
	 * number and turns red, but still counts, so "a|注b|c" shows numbers 1 and 3.
	 */
	final void showPlainFlowSteps() {

		String allStep = stripWhitespace(taskData.getSteps());
		String[] steps = allStep.split("\\|");

		if (steps != null) {
			flowLayout.removeAllViews();

			for (int i = 0; i < steps.length; i++) {

				View itemView = LayoutInflater.from(this).inflate(
						ResourceUtil.getLayoutId(this,
								"vj_layout_cpa_task_process"), null);

				TextView infoLeft = (TextView) itemView
						.findViewById(ResourceUtil.getViewId(this, "info_left"));
				TextView infoCenter = (TextView) itemView
						.findViewById(ResourceUtil.getViewId(this, "info_center"));
				TextView infoRight = (TextView) itemView
						.findViewById(ResourceUtil.getViewId(this, "info_right"));
				infoLeft.setText(String.valueOf(i + 1));
				infoCenter.setText(steps[i]);
				infoRight.setVisibility(View.GONE);
				flowLayout.addView(itemView);

				if (steps[i].startsWith("注")) {
					infoLeft.setVisibility(View.GONE);
					infoCenter.setTextColor(getResources().getColor(
							ResourceUtil.getColorId(this, "vj_textred")));
				}

			}
		}
	}

	/**
	 * Handler() binds to the thread constructing the activity, the main thread, so every case
	 * below may touch views. It receives results from DownloadTask, AppChangeBrocastreceiver and
	 * the download receiver.
	 */
	final Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// MESSAGE_REQUEST_FAILE
			case 100013:
				Logger.debug("devuser",
						"CpaTaskinfo:MESSAGE_REQUEST_FAILE");
				TaskFlagStore.setTaskRunning(false);
				state = STATE_IDLE;
				updateStateButton(state);
				busy = false;

				try {
					downloadDao.delete(taskData.getPackageName());
				} catch (Exception e) {
					e.printStackTrace();
				}

				Toast.makeText(CpaTaskInfoActivity.this, "当前下载的任务失败了",
						Toast.LENGTH_SHORT).show();
				break;
			// MESSAGE_SEND_ACTION
			case 100050:
				Logger.debug("devuser",
						"Handler:MESSAGE_SEND_ACTION");
				break;
			// MESSAGE_SOFTINSTALL
			case 100022:
				Logger.debug("devuser",
						"Handler:MESSAGE_SOFTINSTALL");
				state = STATE_CONTINUE;
				busy = false;
				break;
			// count down broadcast received
			case 100051:
				boolean curtask = msg.getData().getBoolean("curtask");
				if (curtask) {
					setResult(1000);
					finish();

				} else {
					// mark the list for refresh when leaving this page
					resultPending = true;
				}
				Logger.debug("devuser",
						"cpa  MESSAGE_COUNT_DOWN_INT:" + curtask);

				TaskFlagStore.setTaskRunning(false);

				break;
			// MESSAGE_REQUEST_SUCCESS
			case 100008:
				busy = false;
				Logger.debug("devuser",
						"CpaTaskinfo:MESSAGE_REQUEST_SUCCESS");

				break;

			// Only resets state; the label is left as it is.
			case 100052:
				state = STATE_IDLE;

				break;

			// Paints the button directly because updateStateButton is not called here, and flags
			// the caller to refresh.
			case 100053:
				state = STATE_REFRESH;
				stateButton.setText("立即下载");
				stateButton.setBackgroundResource(ResourceUtil.getDrawableId(
						CpaTaskInfoActivity.this, "vj_task_red_bg"));
				resultPending = true;
				break;
			}
		}
	};

	@Override
	public int getLayoutId() {
		return ResourceUtil.getLayoutId(this,
				"vj_activity_cpa_taskinfo");
	}

	/**
	 * Percent truncates: 512 of 2048 gives 25. A max of 0 makes the ratio infinite or NaN, which
	 * the int cast turns into Integer.MAX_VALUE or 0.
	 */
	@Override
	public void onDownloadProgress(final float progress, final float max,
			final String tag) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (taskKey.equals(tag)) {
					int percent = (int) (progress / max * 100);
					stateButton.setText("下载中 " + percent + "%");
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(percent);
				}

			}
		});
	}

	@Override
	public void initViews() {
		bindViews();
	}

	@Override
	public void onDownloadStarted(final String tag) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (taskKey.equals(tag)) {
					stateButton.setText("下载中");
					progressBar.setVisibility(View.VISIBLE);
				}

			}
		});
	}

	/**
	 * Order matters: downloadDao must exist before bindTaskData and the pending check, and
	 * nativeAdMode must be set before the first click.
	 */
	@Override
	public void initData() {
		taskData = (CpaTaskData) getIntent().getSerializableExtra(
				"qdiAliad");
		headerTitleView.setText("任务详情");
		unitView.setText(QdiActivity.rewardUnit);
		backLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (toast != null) {
					toast.cancel();
				}
				if (resultPending) {
					setResult(1000);
				}
				finish();
			}
		});

		downloadDao = DownloadDao.getInstance(this);
		bindTaskData();
		ArrayList<String> list = PendingTaskStore
				.getPendingPackages(this);
		// A task listed as pending, with no record, status "0" and no countdown opens in
		// STATE_REFRESH.
		if (list.remove(taskData.getPackageName())) {
			if (downloadDao.getByPackage(taskData.getPackageName()) == null
					&& taskData.getTaskStatus().equals("0")) {
				if(!taskData.getCountDownFlag().equals("1")){
					state = STATE_REFRESH;
				}
			}
		}
		
		if(taskData.getSourceType().equals("0")){
			nativeAdMode=false;
		}else{
			nativeAdMode=true;
		}

	
		// The first tab shows plain steps and the second reward steps with no row highlighted;
		// each click swaps the two tabs' colors.
		tab1View.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tab1View.setTextColor(getResources().getColor(
						ResourceUtil.getColorId(CpaTaskInfoActivity.this, "vj_white")));
				tab1View.setBackgroundColor(getResources().getColor(
						ResourceUtil.getColorId(CpaTaskInfoActivity.this, "vj_blue")));
				tab2View.setTextColor(getResources().getColor(
						ResourceUtil.getColorId(CpaTaskInfoActivity.this,
								"vj_textgray")));
				tab2View.setBackgroundColor(getResources().getColor(
						ResourceUtil.getColorId(CpaTaskInfoActivity.this,
								"vj_content_bg")));
				showPlainFlowSteps();
			}
		});
		tab2View.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tab1View.setTextColor(getResources()
						.getColor(
								ResourceUtil.getColorId(CpaTaskInfoActivity.this,
										"vj_textgray")));
				tab1View.setBackgroundColor(getResources().getColor(
						ResourceUtil.getColorId(CpaTaskInfoActivity.this,
								"vj_content_bg")));

				tab2View.setTextColor(getResources().getColor(
						ResourceUtil.getColorId(CpaTaskInfoActivity.this, "vj_white")));
				tab2View.setBackgroundColor(getResources().getColor(
						ResourceUtil.getColorId(CpaTaskInfoActivity.this, "vj_blue")));
				showFlowSteps(0);
			}
		});
		// Reads `state` at click time, so the latest value set by callbacks decides the action.
		stateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onStateButtonClicked(state);
			}
		});
	}

	/**
	 * Returns state to idle after a finished download; the install state comes from the stored
	 * record status at the next onResume.
	 */
	@Override
	public void onDownloadFinished(final String tag) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (taskKey.equals(tag)) {
					stateButton.setText("下载完成");
					state = STATE_IDLE;
					progressBar.setVisibility(View.INVISIBLE);
				}
			}
		});

	}

	/**
	 * The catch covers a receiver that was never registered, e.g. when every resume ran in
	 * STATE_REFRESH.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(downloadReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches the header back button: cancels the toast, sets result 1000 if pending, and
	 * finishes.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (toast != null) {
				toast.cancel();
			}
			if (resultPending) {
				setResult(1000);
			}
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Native-ad tasks whose installed flag is set go straight to STATE_REFRESH. That skips all
	 * handler and receiver registration and the download record lookup.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// The key matches the one clickNativeAd's listener writes.
		if(nativeAdMode&&TaskFlagStore.isAppInstalled(taskData.getPackageName()+"_"+taskData.getTaskName())){
			state=STATE_REFRESH;
		}

		if (state != STATE_REFRESH) {
			// Routes app change and download events to this page only while it is not in
			// STATE_REFRESH.
			AppChangeBrocastreceiver.setHandler(messageHandler);
			DownloadEventHub.register(this);
			downloadData = downloadDao.getByPackage(taskData.getPackageName());
			// An earlier resume's receiver goes first, so only one stays registered.
			if (downloadReceiver != null) {
				try {
					unregisterReceiver(downloadReceiver);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			downloadReceiver = new XlmobiDonwloadDataProviderReceiver(
					messageHandler, taskData.getTaskId(),taskData.getPackageName());
			IntentFilter filter = new IntentFilter();
			filter.addAction(MessageUtil.getDownloadSuccessAction(this,
					taskData.getTaskId()));
			filter.addAction(MessageUtil.getDownloadFaileAction(this,
					taskData.getTaskId()));
			filter.addAction(MessageUtil.getResportInstallAction(this,
					taskData.getTaskId()));
			filter.addAction("com.message_count_down_faile"
					+ taskData.getPackageName());
			filter.addAction("com.message_count_down_succee"
					+ taskData.getPackageName());

			try {
				registerReceiver(downloadReceiver, filter);
			} catch (Exception e) {
				e.printStackTrace();
			}

			Logger.debug(
					"devuser",
					"MessageUtil.getDownloadSuccessAction:"
							+ MessageUtil.getDownloadSuccessAction(this,
									taskData.getTaskId()));
			Logger.debug(
					"devuser",
					"MessageUtil.getDownloadFaileAction:"
							+ MessageUtil.getDownloadFaileAction(this,
									taskData.getTaskId()));

			Logger.debug(
					"devuser",
					"MessageUtil.getResportInstallAction(this,SpfUtils.getDownloadTaskStatus().getTaskId())");

			Logger.debug("devuser", "downloadData:" + downloadData);
			Logger.debug(
					"devuser",
					"getAllDownloadDatas:"
							+ downloadDao.getByStatus(1).size()
							+ ":"
							+ downloadDao.getByStatus(2).size()
							+ ":"
							+ downloadDao.getByStatus(3).size()
							+ ":"
							+ downloadDao.getByStatus(4).size()
							+ ":"
							+ downloadDao.getByStatus(5).size());
			// Category 2: no record means STATE_OPEN; status 3 gives install, 5 continue, and
			// other statuses keep the current state.
			if (2 == taskData.getCategory()) {
				if (downloadData != null) {

					Logger.debug("devuser", "downloadData getDownloadStatu:"
							+ downloadData.getDownloadStatus());
					int status = downloadData.getDownloadStatus();
					if (taskData.getPackageName().equals(downloadData.getPackageName())) {
						switch (status) {

						case 3:
							state = STATE_INSTALL;
							break;

						case 5:
							state = STATE_CONTINUE;
							break;
						default:
							break;
						}
					} else {
						state = STATE_IDLE;
					}
				} else {
					state = STATE_OPEN;
				}

			} else {
				// Other categories: status 1 shows downloading, deleting the record first when no
				// task is running; 3 gives install, 4 idle with the record deleted, 5 continue,
				// and no record gives idle.
				if (downloadData != null) {

					Logger.debug("devuser", "downloadData getDownloadStatu:"
							+ downloadData.getDownloadStatus());
					int status = downloadData.getDownloadStatus();
					if (taskData.getPackageName().equals(downloadData.getPackageName())) {
						switch (status) {

						case 1:
							if (!TaskFlagStore.isTaskRunning()) {
								downloadDao.delete(taskData.getPackageName());
							}
							state = STATE_DOWNLOADING;
							break;

						case 3:
							state = STATE_INSTALL;
							break;

						case 4:
							state = STATE_IDLE;
							try {
								downloadDao.delete(taskData.getPackageName());
							} catch (Exception e) {
								// ignored
							}
							break;

						case 5:
							state = STATE_CONTINUE;
							break;
						default:
							break;
						}
					} else {
						state = STATE_IDLE;
					}
				} else {
					state = STATE_IDLE;
				}
				
			}
		}
		// Runs on every resume, so STATE_REFRESH and STATE_CONTINUE show their toasts again each
		// time.
		updateStateButton(state);
	}

}
