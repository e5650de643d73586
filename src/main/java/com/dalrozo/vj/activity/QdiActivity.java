/*
 * Shows a pull-to-refresh list of reward tasks and CPA tasks, fetched page by page from a server
 * along with native ads, and lets the user open, share or reload them. Start-up goes from
 * initData's permission check to initContent, which builds the UI and requests native ads; the ad
 * callback calls loadData, whose callback parses the reply into taskList and cpaTasks and posts to
 * handler, which filters them and feeds the adapter. Refresh and load-more reuse this path,
 * steered by adPage, cpaPage, requestPage and loadMode. The static fields rewardUnit, longitude,
 * latitude and nativeResponses are shared by every instance.
 */
package com.dalrozo.vj.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobads.appoffers.OffersManager;
import com.baidu.mobads.appoffers.data.NativeManager;
import com.baidu.mobads.appoffers.data.NativeResponse;
import com.dalrozo.vj.adapter.TaskAdapter;
import com.dalrozo.vj.config.AdConfig;
import com.dalrozo.vj.dao.DownloadDao;
import com.dalrozo.vj.model.AdItem;
import com.dalrozo.vj.model.AdResponseData;
import com.dalrozo.vj.model.CpaTaskData;
import com.dalrozo.vj.model.PageInfo;
import com.dalrozo.vj.model.ResponseParser;
import com.dalrozo.vj.model.TaskData;
import com.dalrozo.vj.net.AdJsonBuilder;
import com.dalrozo.vj.net.HttpRequester;
import com.dalrozo.vj.net.HttpRequester.RequestCallback;
import com.dalrozo.vj.listener.IVJAPI;
import com.dalrozo.vj.listener.VjListener;
import com.dalrozo.vj.outside.android.xutils.bitmap.BitmapCommonUtils;
import com.dalrozo.vj.outside.android.xutils.bitmap.BitmapDisplayConfig;
import com.dalrozo.vj.outside.android.xutils.exception.HttpException;
import com.dalrozo.vj.utils.Logger;
import com.dalrozo.vj.utils.NetworkUtil;
import com.dalrozo.vj.utils.PendingTaskStore;
import com.dalrozo.vj.utils.ResourceUtil;
import com.dalrozo.vj.utils.ShareUrlBuilder;
import com.dalrozo.vj.utils.ShareUtil;
import com.dalrozo.vj.utils.TaskFlagStore;
import com.dalrozo.vj.view.PullListView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QdiActivity extends BaseActivity implements VjListener, PullListView.OnRefreshListener, PullListView.OnGetMoreListener {
	/**
	 * Replaced by the "unit" field of every task response; when it equals "元" the title shows a
	 * fixed phrase, otherwise the unit is appended to the title prefix.
	 */
	public static String rewardUnit = "";
	private RelativeLayout coordinatorLayout;
	PullListView listView;
	private RelativeLayout closeLayout;
	private RelativeLayout shareTipCloseLayout;
	private LinearLayout selectLayout;
	private LinearLayout shareTipSelectLayout;
	ImageView selectImage;
	ImageView shareTipSelectImage;
	private RelativeLayout backLayout;
	TextView titleView;
	private LinearLayout listLayout;
	RelativeLayout blurBackground;
	RelativeLayout shareTipLayout;
	private View submitView;
	private TextView shareTipShareView;
	private TextView shareTipCancelView;

	private ImageView friendIcon;
	private ImageView wallIcon;
	private ImageView sinaWeiboIcon;

	ArrayList<TaskData> taskList;
	ArrayList<CpaTaskData> cpaTasks;
	PageInfo pageInfo;
	String requestId;
	TaskAdapter adapter;
	private HttpRequester requester;
	protected String tag = "QdiActivity";
	/**
	 * Set from the response's isNextPage only in init and load-more modes; onLoadMore reads it to
	 * decide whether another page is requested.
	 */
	boolean hasNextPage = true;
	boolean agreeSelected = false;
	boolean shareTipSelected = false;
	/**
	 * Starts true so item, list-background and back clicks are ignored until setupUi finishes or
	 * the blur overlay is dismissed.
	 */
	boolean loading = true;
	/**
	 * While the share tip overlay is visible, list item clicks are ignored.
	 */
	boolean shareTipShown = false;
	public RelativeLayout friendLayout;
	public RelativeLayout wallLayout;
	public RelativeLayout bottomLayout;
	public RelativeLayout sinaWeiboLayout;
	public TextView shareCancelView;
	public int isDownloadAdNextPage;
	/**
	 * Built by cacheNativeAds and cleared by handler after every task response, so
	 * loadMoreNativeAds sees only the ads cached by its own load.
	 */
	AdResponseData adResponseData;
	/**
	 * Records which share button opened the tip overlay, so the overlay's share button sends to
	 * the same target.
	 */
	boolean shareToWall = false;

	/**
	 * Keyed by app name, so an ad whose name is already present is skipped by cacheNativeAds;
	 * cleared only when adPage is 1.
	 */
	public static Map<String, NativeResponse> nativeResponses = new HashMap<String, NativeResponse>();

	public static String longitude = "";
	public static String latitude = "";
	/**
	 * The share buttons dereference this task directly, so it must be non-null whenever the bottom
	 * share sheet can be clicked.
	 */
	public TaskData currentTask;

	/**
	 * The mode values are also sent to the server as a string in each task request.
	 */
	public final int refreshMode = 1;
	public final int loadMoreMode = 2;
	public final int initMode = 3;

	int loadMode = initMode;
	/**
	 * refreshMode requests adPage and loadMoreMode requests cpaPage; onRefresh and refresh reset
	 * both to 1.
	 */
	public int adPage = 1;
	public int cpaPage = 1;
	/**
	 * While true, a CPA list longer than two shows only its first two entries; it turns false once
	 * a list of two or fewer is shown.
	 */
	public boolean limitFirstPage = true;
	private boolean phonePermissionGranted = false;
	private boolean storagePermissionGranted = false;

	@Override
	public int getLayoutId() {
		return ResourceUtil.getLayoutId(this, "vj_activity_qdi");
	}

	/**
	 * Synchronized on the activity, so two callers cannot notify the adapter at the same moment.
	 */
	private synchronized void refreshAdapter(BaseAdapter adapter) {
		adapter.notifyDataSetChanged();
	}

	/**
	 * Fetches a short URL for the task first, then shares it. Type "wall" and type "firend" share
	 * in the background with the title plus link text. Any other type opens WeiBoShareActivity
	 * with request code 5000.
	 */
	final void shareTask(final TaskData task, final String shareType) {
		requester.requestShortUrl(QdiActivity.this, task.getTaskId(), new RequestCallback<JSONObject>() {

			@Override
			public void onSuccess(JSONObject t, boolean isCache) {
				BitmapDisplayConfig config = new BitmapDisplayConfig();
				config.setBitmapConfig(Bitmap.Config.RGB_565);
				config.setBitmapMaxSize(BitmapCommonUtils.getScreenSize(QdiActivity.this));

				// optString yields an empty string when shortUrl is absent, so the share text is
				// still built.
				final String shortUrl = t.optJSONObject("data").optString("shortUrl");

				if (shareType.equals("wall")) {

					try {

						Toast.makeText(QdiActivity.this, "分享操作正在后台进行", Toast.LENGTH_SHORT).show();

						ShareUtil.shareToWall(QdiActivity.this, ShareUrlBuilder.getInstance(QdiActivity.this).build(task.getIconUrl()),
								task.getTitle() + "\n" + "点击链接查看详情\n" + shortUrl, task.getTitle());

					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (shareType.equals("firend")) {

					try {
						Toast.makeText(QdiActivity.this, "分享操作正在后台进行", Toast.LENGTH_SHORT).show();

						ShareUtil.shareToFriend(QdiActivity.this, ShareUrlBuilder.getInstance(QdiActivity.this).build(task.getIconUrl()),
								task.getTitle() + "\n" + "点击链接查看详情\n" + shortUrl);
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					// The short URL is stored on the task before it is sent as the "data" extra,
					// so the share screen receives the link inside the task.
					task.setShortUrl(shortUrl);

					Intent intent = new Intent(QdiActivity.this, WeiBoShareActivity.class);
					intent.putExtra("data", task);
					intent.putExtra("rid", requestId);
					startActivityForResult(intent, 5000);
					// Only this branch hides the sheet, because the "sinaweibo" button does not
					// hide it on click.
					hideBottom();
				}

			}

			// onError covers a reply the server marked as failed, and onFailure covers a network
			// error; each shows its own toast.
			@Override
			public void onError(String code, String msg) {

				Toast.makeText(QdiActivity.this, "分享失败，请重新分享", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(HttpException error, String msg) {

				Toast.makeText(QdiActivity.this, "网络连接不稳定，请稍后再试", Toast.LENGTH_SHORT).show();
			}
		});

	}

	/**
	 * Sends a display report to the given URL and ignores every outcome, so a failed report is
	 * neither retried nor shown.
	 */
	private void reportTask(String url) {
		requester.report(QdiActivity.this, url, new RequestCallback<JSONObject>() {

			@Override
			public void onSuccess(JSONObject t, boolean isCache) {

			}

			@Override
			public void onError(String code, String msg) {

			}

			@Override
			public void onFailure(HttpException error, String msg) {

			}
		});

	}

	/**
	 * Message 0 rebuilds the list from the current fields, and message 1 sets the footer to state 2
	 * and moves a failed load-more's page back. Both are posted by loadData callbacks.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {

			// Loading is hidden for every message, so a failed request also clears the spinner.
			super.handleMessage(msg);
			hideLoading();
			switch (msg.what) {
			case 0:
				// Filtering runs before the adapter receives the lists, so pending or installed
				// CPA tasks are never bound.
				filterTasks();
				if (null != rewardUnit && rewardUnit.equals("元")) {
					titleView.setText("免费获取收益");
				} else if (null != rewardUnit) {
					titleView.setText("免费获取" + rewardUnit);
				}
				adapter.setTasks(taskList);

				// Example: five CPA tasks with limitFirstPage true binds only tasks 0 and 1; two
				// tasks binds both and clears the flag, so later pages show the full list.
				if (limitFirstPage) {
					// If either list is null, the adapter keeps its previous CPA list and its
					// showAds setting.
					if (null == cpaTasks || null == taskList) {
					} else {
						if (cpaTasks.size() > 2) {
							ArrayList<CpaTaskData> arrayList = new ArrayList<CpaTaskData>();
							arrayList.add(cpaTasks.get(0));
							arrayList.add(cpaTasks.get(1));
							adapter.setCpaTasks(arrayList);
						} else {
							limitFirstPage = false;
							adapter.setCpaTasks(cpaTasks);
						}
						adapter.showAds = true;
					}
				} else {
					adapter.setCpaTasks(cpaTasks);
					adapter.showAds = true;
				}
				// Reporting runs before the list redraws, and each item is marked so it is
				// reported once.
				reportShownTasks();
				refreshAdapter(adapter);
				// With CPA tasks but no regular tasks, the load-more footer is removed.
				if (null != cpaTasks && null == taskList) {
					listView.removeFooter();
				}
				// Only the first load scrolls to the top; refresh and load-more keep the scroll
				// position.
				if (loadMode == initMode) {
					listView.setSelection(0);
				}
				listView.setFooterState(1);

				break;

			case 1:
				listView.setFooterState(2);
				if (loadMode == loadMoreMode) {
					cpaPage--;
				}
				break;
			default:
				break;
			}
			// Clearing adJson stops the next task request from resending the same ads, and
			// clearing adResponseData lets loadMoreNativeAds tell whether its own load produced
			// any ads.
			adJson = "";
			adResponseData = null;
			listView.stopRefresh();
		}
	};

	/**
	 * Views are looked up by resource name through ResourceUtil. This runs again after a
	 * configuration change because the content view is replaced.
	 */
	private void findViews() {

		coordinatorLayout = (RelativeLayout) findViewById(ResourceUtil.getViewId(this, "coordinator"));
		listView = (PullListView) findViewById(ResourceUtil.getViewId(this, "listview"));
		closeLayout = (RelativeLayout) findViewById(ResourceUtil.getViewId(this, "close"));
		selectLayout = (LinearLayout) findViewById(ResourceUtil.getViewId(this, "select"));
		shareTipCloseLayout = (RelativeLayout) findViewById(ResourceUtil.getViewId(this, "sharetip_close"));
		shareTipSelectLayout = (LinearLayout) findViewById(ResourceUtil.getViewId(this, "sharetip_select"));
		shareTipSelectImage = (ImageView) findViewById(ResourceUtil.getViewId(this, "sharetip_selectimg"));
		shareTipShareView = (TextView) findViewById(ResourceUtil.getViewId(this, "sharetip_share"));
		shareTipCancelView = (TextView) findViewById(ResourceUtil.getViewId(this, "sharetip_cancel"));
		shareTipLayout = (RelativeLayout) findViewById(ResourceUtil.getViewId(this, "sharetip"));
		selectImage = (ImageView) findViewById(ResourceUtil.getViewId(this, "selectimg"));
		backLayout = (RelativeLayout) findViewById(ResourceUtil.getViewId(this, "back"));
		titleView = (TextView) findViewById(ResourceUtil.getViewId(this, "title"));
		listLayout = (LinearLayout) findViewById(ResourceUtil.getViewId(this, "list"));
		blurBackground = (RelativeLayout) findViewById(ResourceUtil.getViewId(this, "blurbg"));
		submitView = findViewById(ResourceUtil.getViewId(this, "submit"));
		friendLayout = (RelativeLayout) findViewById(ResourceUtil.getViewId(this, "friend"));
		wallLayout = (RelativeLayout) findViewById(ResourceUtil.getViewId(this, "wall"));
		bottomLayout = (RelativeLayout) findViewById(ResourceUtil.getViewId(this, "bottom"));
		sinaWeiboLayout = (RelativeLayout) findViewById(ResourceUtil.getViewId(this, "sinaweibo"));
		friendIcon = (ImageView) findViewById(ResourceUtil.getViewId(this, "friend_iv"));
		wallIcon = (ImageView) findViewById(ResourceUtil.getViewId(this, "wall_iv"));
		sinaWeiboIcon = (ImageView) findViewById(ResourceUtil.getViewId(this, "sinaweibo_iv"));
		shareCancelView = (TextView) findViewById(ResourceUtil.getViewId(this, "share_cancel"));
	}

	/**
	 * Sets the title and list background, creates a new adapter with the same two-entry CPA limit
	 * as handler, and wires every click listener. It finishes by hiding the blur overlay and
	 * clearing loading, which unlocks the item clicks.
	 */
	private void setupUi() {
		if (null != rewardUnit && rewardUnit.equals("元")) {
			titleView.setText("免费获取收益");
		} else if (null != rewardUnit) {
			titleView.setText("免费获取" + rewardUnit);
		}
		listLayout.setVisibility(View.VISIBLE);
		// A list style of "2" selects the first background and any other style selects the
		// alternate one.
		if (TaskFlagStore.getListStyle().equals("2")) {
			listLayout.setBackgroundResource(ResourceUtil.getDrawableId(this, "vj_list"));
		} else {
			listLayout.setBackgroundResource(ResourceUtil.getDrawableId(this, "vj_list1"));
		}

		// A new adapter is made on each call, so the list view rebuilt after a configuration
		// change is not bound to the old one.
		adapter = new TaskAdapter(QdiActivity.this, taskList);
		filterTasks();
		adapter.setTasks(taskList);
		if (limitFirstPage) {
			if (null == cpaTasks || null == taskList) {
			} else {
				if (cpaTasks.size() > 2) {
					ArrayList<CpaTaskData> arrayList = new ArrayList<CpaTaskData>();
					arrayList.add(cpaTasks.get(0));
					arrayList.add(cpaTasks.get(1));
					adapter.setCpaTasks(arrayList);
				} else {
					limitFirstPage = false;
					adapter.setCpaTasks(cpaTasks);
				}
				adapter.showAds = true;
			}
		} else {
			adapter.setCpaTasks(cpaTasks);
			adapter.showAds = true;
		}
		refreshAdapter(adapter);
		if (null != cpaTasks && null == taskList) {
			listView.removeFooter();
		}
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		listView.setOnGetMoreListener(this);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				if (loading || shareTipShown) {
					return;
				}
				ArrayList<CpaTaskData> cpaTaskList = adapter.getCpaTasks();
				ArrayList<TaskData> taskList = adapter.getTasks();
				if (null != cpaTaskList && cpaTaskList.size() > 0) {
					if (cpaTaskList.size() > (position - 1)) {
						CpaTaskData task = cpaTasks.get(position - 1);
						Intent intent = new Intent(QdiActivity.this, CpaTaskInfoActivity.class);
						intent.putExtra("qdiAliad", task);
						intent.putExtra("rid", requestId);
						// Both detail screens use request code 1000, and onActivityResult
						// refreshes when they return result code 1000.
						startActivityForResult(intent, 1000);
					} else {
						TaskData info = QdiActivity.this.taskList.get(position - 1 - cpaTaskList.size());

						Intent intent = new Intent(QdiActivity.this, TaskCenterPageActivity.class);
						intent.putExtra("qdidata", info);
						intent.putExtra("rid", requestId);
						startActivityForResult(intent, 1000);

					}
				} else {
					// Without CPA tasks, the position maps directly into the adapter's task list,
					// and an out-of-range index is caught and only logged.
					position -= 1;
					try {
						TaskData info = taskList.get(position);
						Intent intent = new Intent(QdiActivity.this, TaskCenterPageActivity.class);
						intent.putExtra("qdidata", info);
						intent.putExtra("rid", requestId);
						startActivityForResult(intent, 1000);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		});
		// Tapping the list container opens the income screen, but only once loading has finished.
		listLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (loading) {
					return;
				}
				Intent intent = new Intent(QdiActivity.this, MyincomeActivity.class);
				startActivity(intent);

			}
		});
		// Closing the screen also reports status 2 to the IVJAPI state listener when one is set.
		backLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (loading) {
					return;
				}
				finish();
				if (IVJAPI.state != null) {
					IVJAPI.state.appidStatus(2);
				}
			}
		});
		selectLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The image is switched before the flag flips, so it shows the new state: unticked
				// becomes ticked, and ticked becomes unticked.
				if (agreeSelected) {
					selectImage
							.setImageDrawable(QdiActivity.this.getResources().getDrawable(ResourceUtil.getDrawableId(QdiActivity.this, "vj_select_no")));
				} else {
					selectImage
							.setImageDrawable(QdiActivity.this.getResources().getDrawable(ResourceUtil.getDrawableId(QdiActivity.this, "vj_select_ok")));
				}
				agreeSelected = !agreeSelected;
			}
		});
		shareTipSelectLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (shareTipSelected) {
					shareTipSelectImage.setImageDrawable(QdiActivity.this.getResources().getDrawable(
							ResourceUtil.getDrawableId(QdiActivity.this, "vj_select_no")));
				} else {
					shareTipSelectImage.setImageDrawable(QdiActivity.this.getResources().getDrawable(
							ResourceUtil.getDrawableId(QdiActivity.this, "vj_select_ok")));
				}
				shareTipSelected = !shareTipSelected;

			}
		});
		closeLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				blurBackground.setVisibility(View.GONE);
				loading = false;
			}
		});
		// Each way of closing the tip saves the checkbox choice; ticked disables the tip for later
		// shares and unticked keeps it enabled.
		shareTipCloseLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (shareTipSelected) {
					TaskFlagStore.setShareTipEnabled(false);
				} else {
					TaskFlagStore.setShareTipEnabled(true);
				}
				shareTipLayout.setVisibility(View.GONE);
				shareTipShown = false;
			}
		});
		shareTipCancelView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (shareTipSelected) {
					TaskFlagStore.setShareTipEnabled(false);
				} else {
					TaskFlagStore.setShareTipEnabled(true);
				}
				shareTipLayout.setVisibility(View.GONE);
				shareTipShown = false;
			}
		});
		shareTipShareView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (shareTipSelected) {
					TaskFlagStore.setShareTipEnabled(false);
				} else {
					TaskFlagStore.setShareTipEnabled(true);
				}
				shareTipLayout.setVisibility(View.GONE);
				shareTipShown = false;
				// The overlay's share button sends to whichever target opened the tip, as recorded
				// in shareToWall.
				if (shareToWall) {
					shareTask(currentTask, "wall");
				} else {
					shareTask(currentTask, "firend");
				}
			}
		});
		bottomLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hideBottom();
			}
		});
		// Does nothing unless the task allows friend sharing. When the tip is enabled it shows the
		// overlay with the checkbox restored; otherwise it shares at once. Either way the sheet
		// closes.
		friendLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentTask.canShareFriend()) {
					if (TaskFlagStore.isShareTipEnabled()) {
						shareTipShown = true;
						shareTipLayout.setVisibility(View.VISIBLE);
						shareToWall = false;
						if (shareTipSelected) {
							shareTipSelectImage.setImageDrawable(QdiActivity.this.getResources().getDrawable(
									ResourceUtil.getDrawableId(QdiActivity.this, "vj_select_ok")));
						} else {
							shareTipSelectImage.setImageDrawable(QdiActivity.this.getResources().getDrawable(
									ResourceUtil.getDrawableId(QdiActivity.this, "vj_select_no")));
						}
					} else {
						shareTipLayout.setVisibility(View.GONE);
						shareTipShown = false;
						shareTask(currentTask, "firend");
					}

					hideBottom();

				}
			}
		});
		wallLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentTask.canShareWall()) {
					if (TaskFlagStore.isShareTipEnabled()) {
						shareTipShown = true;
						shareTipLayout.setVisibility(View.VISIBLE);
						shareToWall = true;
						if (shareTipSelected) {
							shareTipSelectImage.setImageDrawable(QdiActivity.this.getResources().getDrawable(
									ResourceUtil.getDrawableId(QdiActivity.this, "vj_select_ok")));
						} else {
							shareTipSelectImage.setImageDrawable(QdiActivity.this.getResources().getDrawable(
									ResourceUtil.getDrawableId(QdiActivity.this, "vj_select_no")));
						}
					} else {
						shareTipLayout.setVisibility(View.GONE);
						shareTipShown = false;
						shareTask(currentTask, "wall");
					}

					hideBottom();
				}
			}
		});
		// This target has no tip overlay, and the sheet stays open until shareTask's success
		// branch hides it.
		sinaWeiboLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentTask.canShareWeibo()) {
					shareTask(currentTask, "sinaweibo");
				}

			}
		});
		shareCancelView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hideBottom();

			}
		});
		submitView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				blurBackground.setVisibility(View.GONE);
				loading = false;

			}
		});
		// Restores the tip overlay's visibility, which matters when setupUi runs again after a
		// configuration change.
		if (TaskFlagStore.isShareTipEnabled()) {
			if (shareTipShown) {
				shareTipLayout.setVisibility(View.VISIBLE);
			} else {
				shareTipLayout.setVisibility(View.GONE);
			}
		}

		blurBackground.setVisibility(View.GONE);
		loading = false;

	}

	@Override
	public void initViews() {
		findViews();
	}

	/**
	 * On Android 6 and later both phone state and storage must already be granted; if either is
	 * missing, the blocking dialog appears instead of any content.
	 */
	@Override
	public void initData() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			checkPhonePermission();
			checkStoragePermission();
			if (!phonePermissionGranted || !storagePermissionGranted) {
				showPermissionDialog();
			} else {
				initContent();
			}
		} else {
			initContent();
		}
	}

	/**
	 * Runs only when IVJAPI.midStute is set; otherwise the back button just closes the screen. The
	 * stores are initialised before showOffers reads PendingTaskStore.userId. The requester is
	 * created before showOffers, because the ad callback calls loadData, which uses it.
	 */
	private void initContent() {
		if (IVJAPI.midStute) {
			initialized = true;
			if (IVJAPI.state != null) {
				IVJAPI.state.appidStatus(3);
			}
			PendingTaskStore.init(this);
			TaskFlagStore.init(QdiActivity.this);
			ActivityHelper.init(QdiActivity.this);
			locateUser();
			showLoading();
			requester = new HttpRequester();
			setupUi();
			showOffers();
		} else {
			backLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	/**
	 * Registers the user name as the pending-store user id plus "_0", then loads native ads. The
	 * ad callback, on success or failure, loads the first task page.
	 */
	private void showOffers() {
		OffersManager.showOffers(QdiActivity.this);
		Logger.debug("vjdebug", "user:"+PendingTaskStore.userId+"_"+"0");
		OffersManager.setUserName(QdiActivity.this , PendingTaskStore.userId+"_"+"0");
		loadNativeAds(QdiActivity.this);
	}

	/**
	 * Records whether phone state is granted, and initData reads the flag.
	 */
	private void checkPhonePermission() {
		if (PendingTaskStore.hasPermission(this, Manifest.permission.READ_PHONE_STATE)) {
			phonePermissionGranted = true;
		} else {
			phonePermissionGranted = false;
		}
	}

	private void checkStoragePermission() {
		if (PendingTaskStore.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			storagePermissionGranted = true;
		} else {
			storagePermissionGranted = false;
		}
	}

	/**
	 * The result arrives in onRequestPermissionsResult with request code 1, which continues to
	 * initContent when storage is granted.
	 */
	private void requestStoragePermission() {
		ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
	}

	/**
	 * The activity finishes after opening the system settings page, so the permission check runs
	 * again on the next launch.
	 */
	final void openAppSettings() {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.parse("package:" + getPackageName()));
        startActivity(i);
        finish();
    }

	/**
	 * The dialog cannot be cancelled; the user can only exit or open the settings page, and both
	 * close this screen.
	 */
	private void showPermissionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("权限申请");
		builder.setMessage("请在设置-应用-当前应用-权限管理中开启电话、存储、位置信息权限，否则无法正常使用");
		builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();

			}
		});
		builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				openAppSettings();

			}
		});
		builder.setCancelable(false);
		builder.show();
	}

	// Drops CPA tasks whose package is in the pending list, depending on type, state and download records.
	final void filterTasks() {
		// Type "2" tasks whose status is not "0" are kept, and type "1" tasks whose status is not
		// "0" are dropped. For a status "0" task whose package is pending, the task is kept if a
		// download record exists, and dropped otherwise only when installState is "1". Other types
		// are dropped whenever their package is pending.
		DownloadDao dao = DownloadDao.getInstance(this);
		ArrayList<String> pendingTasks = PendingTaskStore.getPendingPackages(this);
		ArrayList<CpaTaskData> filteredList = new ArrayList<CpaTaskData>();

		if (null != cpaTasks) {
			for (int i = 0; i < cpaTasks.size(); i++) {

				if (cpaTasks.get(i).getTaskType().equals("2")) {
					if (cpaTasks.get(i).getTaskStatus().equals("0")) {
						// remove() consumes the pending entry. Example: two CPA tasks share one
						// package listed once as pending; only the first is treated as pending,
						// and the second is kept.
						if (pendingTasks.remove(cpaTasks.get(i).getPackageName())) {
							if (dao.getByPackage(cpaTasks.get(i).getPackageName()) != null) {
								filteredList.add(cpaTasks.get(i));
							} else {

								if (cpaTasks.get(i).getInstallState().equals("1")) {

								} else {
									filteredList.add(cpaTasks.get(i));
								}

							}
						} else {
							filteredList.add(cpaTasks.get(i));
						}
					} else {
						filteredList.add(cpaTasks.get(i));
					}
				} else if (cpaTasks.get(i).getTaskType().equals("1")) {
					if (!cpaTasks.get(i).getTaskStatus().equals("0")) {
					} else {

						if (pendingTasks.remove(cpaTasks.get(i).getPackageName())) {
							if (dao.getByPackage(cpaTasks.get(i).getPackageName()) != null) {
								filteredList.add(cpaTasks.get(i));
							} else {
								if (cpaTasks.get(i).getInstallState().equals("1")) {

								} else {
									filteredList.add(cpaTasks.get(i));
								}
							}
						} else {
							filteredList.add(cpaTasks.get(i));

							if (TaskFlagStore
									.checkFlag(cpaTasks.get(i).getPackageName() + "_" + cpaTasks.get(i).getTaskId())) {
							}
						}
					}
				} else {
					if (pendingTasks.remove(cpaTasks.get(i).getPackageName())) {
					} else {
						filteredList.add(cpaTasks.get(i));
					}
				}
			}
		}

		// The field is replaced with a new list rather than edited in place, so a list the adapter
		// already holds is unchanged until setCpaTasks is called again.
		cpaTasks = filteredList;
	}

	String adJson = "";

	/**
	 * Chooses the page from the mode (adPage for refresh, cpaPage for load-more, 1 for init) and
	 * sends it with the coordinates, the mode and the cached ad JSON. The callback merges the
	 * reply into the lists and posts message 0, or posts message 1 when the reply fails.
	 */
	public void loadData(final int mode) {
		loadMode = mode;

		switch (mode) {

		case refreshMode:
			requestPage = adPage;
			break;
		case loadMoreMode:
			requestPage = cpaPage;
			break;
		case initMode:
			// Only init mode clears the refresh flag in TaskFlagStore.
			TaskFlagStore.setRefreshFlag(false);

			requestPage = 1;
			break;
		default:
			break;
		}

		// The page is copied into a final local because requestPage can change before the callback
		// runs, and the callback needs the page that was actually requested.
		final int page = requestPage;
		requester.requestTasks(QdiActivity.this, requestPage + "", longitude + "", latitude + "", mode + "", "", adJson,
				new RequestCallback<JSONObject>() {

					@Override
					public void onSuccess(JSONObject t, boolean isCache) {
						hideLoading();
						// The unit is read before the result check, so a failed reply still
						// updates rewardUnit.
						rewardUnit = t.optString("unit");
						if (t.optString("result").equals("1")) {

							JSONObject optional_resp = t.optJSONObject("optional_resp");
							String hasNextString = optional_resp.optString("isNextPage");

							// Refresh mode leaves hasNextPage unchanged and only reads the
							// download-ad flag.
							switch (mode) {
							case refreshMode:
								isDownloadAdNextPage = t.optJSONObject("option").optInt("isdownloadadnextpage");
								break;
							case loadMoreMode:
								if ("1".equals(hasNextString)) {
									hasNextPage = true;
								} else {
									hasNextPage = false;
								}
								break;
							case initMode:
								if ("1".equals(hasNextString)) {
									hasNextPage = true;
								} else {
									hasNextPage = false;
								}
								isDownloadAdNextPage = t.optJSONObject("option").optInt("isdownloadadnextpage");
								break;

							default:
								break;
							}

							requestId = t.optString("rid");
							ResponseParser parser = new ResponseParser();
							parser.parse(t);
							pageInfo = parser.getPageInfo();
							// Page 1 replaces both lists and later pages append to them. Appending
							// is skipped when the existing list or the new list is null, so a null
							// first page is never filled by a later page.
							if (page == 1) {
								taskList = parser.getTasks();
								cpaTasks = parser.getCpaTasks();
							} else {
								if (null != taskList && null != parser.getTasks()) {
									taskList.addAll(parser.getTasks());
								}
								if (null != cpaTasks && null != parser.getCpaTasks()) {
									cpaTasks.addAll(parser.getCpaTasks());
								}
							}
							// The UI work runs in handler, which also clears adJson and stops the
							// pull-refresh animation.
							handler.sendEmptyMessage(0);
						} else {
							handler.sendEmptyMessage(1);
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(QdiActivity.this, "网络连接不稳定，请稍后再试", Toast.LENGTH_SHORT).show();
						hideLoading();
						handler.sendEmptyMessage(1);
						listView.setFooterState(2);
					}

					@Override
					public void onError(String code, String msg) {
						hideLoading();
						handler.sendEmptyMessage(1);
						listView.setFooterState(2);
					}
				});
		// Counts requests at send time, before any reply arrives.
		requestCount++;

	}

	/**
	 * Requests three native ads. Whether they load or fail, the first task page is then loaded in
	 * init mode; on success, the cached ads ride along in adJson.
	 */
	public void loadNativeAds(Activity activity) {

		NativeManager nativeManager = new NativeManager(activity, AdConfig.appId, AdConfig.adPlaceId,
				new NativeManager.NativeLoadAdListener() {

					@Override
					public void onNativeLoad(List<NativeResponse> list) {

						Logger.debug("vjdebug", "baddu:" + list + ":" + (null == list ? 0 : list.size()));

						if (null != list) {
							cacheNativeAds(list);
						}

						loadData(QdiActivity.this.initMode);
					}

					@Override
					public void onNativeFail(String errorMsg) {
						loadData(QdiActivity.this.initMode);
					}
				});
		nativeManager.loadAd(3);
	}

	/**
	 * Loads three more native ads. If none were cached, the ad rows are hidden; otherwise a
	 * refreshMode task page is requested with the new ads in adJson. A failed load also hides the
	 * ad rows.
	 */
	public void loadMoreNativeAds(final Context context) {

		NativeManager nativeManager = new NativeManager(context, AdConfig.appId, AdConfig.adPlaceId,
				new NativeManager.NativeLoadAdListener() {

					@Override
					public void onNativeLoad(List<NativeResponse> list) {
						if (null != list) {
							cacheNativeAds(list);
						}

						Logger.debug("vjdebug", (null == adResponseData ? 0 : adResponseData.getItems().size()) + "------");

						if (null == adResponseData || adResponseData.getItems().size() == 0) {
							adapter.showAds = false;
							adapter.notifyDataSetChanged();
						} else {
							loadData(QdiActivity.this.refreshMode);
						}

					}

					@Override
					public void onNativeFail(String errorMsg) {
						adapter.showAds = false;
						adapter.notifyDataSetChanged();

					}
				});
		nativeManager.loadAd(3);
	}

	/**
	 * Converts native ads into AdItems and stores their JSON in adJson. Example: with "A" already
	 * in nativeResponses and adPage above 1, a list of [A, B] yields one item, B. App size and
	 * points are converted to strings.
	 */
	private void cacheNativeAds(List<NativeResponse> list) {

		adResponseData = new AdResponseData();
		adResponseData.setResult("1");
		ArrayList<AdItem> arrayList = new ArrayList<AdItem>();

		// A first ad page starts a fresh cache, so names seen on earlier loads are not skipped.
		if (adPage == 1) {
			nativeResponses.clear();
		}

		for (int i = 0; i < list.size(); i++) {
			if (nativeResponses.containsKey(list.get(i).getAppName())) {
				continue;
			}
			AdItem item = new AdItem();
			item.setDesc(list.get(i).getDesc());
			item.setIconUrl(list.get(i).getIconUrl());
			item.setAppName(list.get(i).getAppName());
			item.setAppSize(list.get(i).getAppSize() + "");
			item.setAppPackage(list.get(i).getAppPackage());
			item.setAppPoint(list.get(i).getAppPoint() + "");

			arrayList.add(item);

			nativeResponses.put(list.get(i).getAppName(), list.get(i));
		}

		adResponseData.setItems(arrayList);

		adJson = AdJsonBuilder.toJson(adResponseData);

		Logger.debug("vjdebug", "baddu:" + adJson + ":" + list.size());
	}

	int requestPage = 1;

	/**
	 * Pull-to-refresh resets the page counters and the two-entry limit, then reloads ads, which
	 * leads to loadData in init mode. hasNextPage is left for that init reply to set.
	 */
	@Override
	public void onRefresh() {
		limitFirstPage = true;
		requestPage = 1;
		cpaPage = 1;
		adPage = 1;
		loadNativeAds(QdiActivity.this);
	}

	public void hideBottom() {
		bottomLayout.setVisibility(View.GONE);

	}

	/**
	 * Used after returning from a detail or share screen and on a matching new intent. Unlike
	 * onRefresh, it also resets hasNextPage and shows the loading view before reloading.
	 */
	public void refresh() {
		hasNextPage = true;
		limitFirstPage = true;
		requestPage = 1;
		cpaPage = 1;
		adPage = 1;
		showLoading();
		showOffers();
	}

	@Override
	public void onLoadMore() {

		// cpaPage is advanced before the request is sent, and moved back if it fails.
		if (hasNextPage) {
			// When offline, the footer shows state 2 and cpaPage is not advanced; without a next
			// page, the footer goes to state 1 and nothing is requested.
			if (NetworkUtil.isNetworkAvailable(QdiActivity.this)) {
				cpaPage++;
				loadData(QdiActivity.this.loadMoreMode);
			} else {
				Toast.makeText(QdiActivity.this, "网络连接不稳定，请稍后再试", Toast.LENGTH_SHORT).show();
				listView.setFooterState(2);
			}
		} else {
			listView.setFooterState(1);
		}

	}

	int requestCount = 0;

	/**
	 * Uses the last known GPS fix and falls back to the network provider.
	 * With neither fix or no permission, both coordinates are empty strings.
	 */
	void locateUser() {
		// Only the last known fix is read; no location updates are requested, so the coordinates
		// can be stale or missing.
		if (PackageManager.PERMISSION_GRANTED == checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			Location currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (currentLocation == null) {
				currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (currentLocation != null) {
				latitude = String.valueOf(currentLocation.getLatitude());
				longitude = String.valueOf(currentLocation.getLongitude());
			} else {
				latitude = "";
				longitude = "";
			}
		} else {
			latitude = "";
			longitude = "";
		}
	}

	/**
	 * Rebuilds the list from the current fields like handler message 0, but always shows every CPA
	 * task, always turns ads on and never scrolls.
	 */
	public void updateList() {
		filterTasks();

		if (null != rewardUnit && rewardUnit.equals("元")) {
			titleView.setText("免费获取收益");
		} else if (null != rewardUnit) {
			titleView.setText("免费获取" + rewardUnit);
		}

		adapter.setTasks(taskList);
		reportShownTasks();
		adapter.showAds = true;
		adapter.setCpaTasks(cpaTasks);
		refreshAdapter(adapter);
		if (null != cpaTasks && null == taskList) {
			listView.removeFooter();
		}
		listView.setFooterState(1);
	}

	/**
	 * Each item is flagged before its report is sent, so later redraws do not report it again even
	 * when the report fails.
	 */
	final void reportShownTasks() {

		if (cpaTasks != null) {
			for (int j = 0; j < cpaTasks.size(); j++) {
				CpaTaskData cpaTaskData = cpaTasks.get(j);
				if (!cpaTaskData.isReported()) {
					cpaTaskData.setReported(true);
					reportTask(cpaTaskData.getReportUrl());
				}
			}
		}
		if (taskList != null) {
			for (int j = 0; j < taskList.size(); j++) {
				TaskData taskData = taskList.get(j);
				if (!taskData.isReported()) {
					taskData.setReported(true);
					reportTask(taskData.getReportUrl());
				}
			}
		}
	}

	/**
	 * The check is on the result code, not the request code; result code 1000 or 5000 reloads the
	 * list from the first page.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 1000) {
			refresh();
		} else if (resultCode == 5000) {
			refresh();
		}

	}

	/**
	 * Reinflates the layout and rebinds the views, then rebuilds the UI from the lists already in
	 * memory without a new request.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		setContentView(ResourceUtil.getLayoutId(this, "vj_activity_qdi"));

		initialized = true;
		findViews();
		if (IVJAPI.midStute) {
			setupUi();
		} else {
			backLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The new intent is stored so later getIntent calls see it, and a "taskinfo" extra equal
		// to "taskinfo" triggers a full refresh.
		setIntent(intent);
		if (null != intent) {
			String stringExtra = intent.getStringExtra("taskinfo");
			if (stringExtra != null && stringExtra.equals("taskinfo")) {
				refresh();
			}
		}
	}

	/**
	 * Request code 0 is the phone step, which chains into the storage request. Request code 1 is
	 * storage alone. Results that do not have exactly
	 * one entry are ignored.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 0) {
			// Once phone state is granted, storage is checked next; if it is already granted,
			// content starts at once.
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				checkStoragePermission();
				if (!storagePermissionGranted) {
					requestStoragePermission();
				} else {
					initContent();
				}
			} else if (grantResults.length == 1) {
				showPermissionDialog();
			}
		} else if (requestCode == 1) {
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				initContent();
			} else if (grantResults.length == 1) {
				showPermissionDialog();
			}
		}
	}

}
