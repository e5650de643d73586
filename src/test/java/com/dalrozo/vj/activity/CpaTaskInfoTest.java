/*
 * Robolectric tests of the task detail page, each on a fresh harness and stub server. open pages
 * the wall with onLoadMore until the task's row is loaded, may overwrite CpaTaskData fields by
 * reflection, clicks the row and builds the page from the intent that click started. The other
 * helpers read the state button, latest toast, server call counts, DownloadDao records and step
 * colours, while install and service do the system's parts: the package-added broadcast and the
 * service start.
 */
package com.dalrozo.vj.activity;

import static com.dalrozo.vj.activity.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.widget.*;
import com.dalrozo.vj.dao.DownloadDao;
import com.dalrozo.vj.model.*;
import com.dalrozo.vj.utils.*;
import java.io.File;
import java.lang.reflect.Field;
import java.util.function.Supplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CpaTaskInfoTest {
	AppHarness h = new AppHarness();
	QdiActivity w;
	ActivityController<CpaTaskInfoActivity> c;

	@After
	public void stop() {
		h.stop();
	}

	// opens the wall's row of the task; name/value pairs make it a task of my own
	CpaTaskInfoActivity open(String id, String... kv) throws Exception {
		if (w == null) w = h.openWall();
		int r;
		// If the id never loads, the size stops growing and waitFor times out after 15 s.
		while ((r = w.cpaTasks.stream().map(CpaTaskData::getTaskId).toList().indexOf(id)) < 0) {
			int s = w.cpaTasks.size();
			w.onLoadMore();
			waitFor(() -> w.cpaTasks.size() > s);
		}
		for (int i = 0; i < kv.length; i += 2) {
			// kv alternates field names and string values, e.g. "taskStatus", "2".
			Field f = CpaTaskData.class.getDeclaredField(kv[i]);
			f.setAccessible(true);
			f.set(w.cpaTasks.get(r), kv[i + 1]);
		}
		w.updateList();
		// Position r + 1 skips the list's header row.
		w.listView.performItemClick(null, r + 1, 0);
		c = Robolectric.buildActivity(CpaTaskInfoActivity.class, shadowOf(h.app).getNextStartedActivity()).setup();
		return c.get();
	}

	static String b(CpaTaskInfoActivity a) {
		return a.stateButton.getText().toString();
	}

	static String t() {
		return ShadowToast.getTextOfLatestToast();
	}

	long n(String call) {
		// The trailing space keeps "request t101" from also counting "request t1010".
		return h.server.calls().stream().filter(s -> s.startsWith(call + " ")).count();
	}

	static Intent get(Supplier<Intent> s) {
		Intent[] i = { null };
		waitFor(() -> (i[0] = s.get()) != null);
		return i[0];
	}

	Intent next() {
		return get(shadowOf(h.app)::getNextStartedActivity);
	}

	// runs the started DownloadService as the system would
	void service() {
		// startCommand(0, 1) passes flags 0 and start id 1 to onStartCommand with the started
		// intent.
		Robolectric.buildService(DownloadService.class, get(shadowOf(h.app)::getNextStartedService)).create().startCommand(0, 1);
	}

	void install(String p) throws Exception {
		var pm = shadowOf(h.app.getPackageManager());
		var cn = new ComponentName(p, p + ".Main");
		// A launcher activity for the package lets getLaunchIntentForPackage find it, as openApp
		// needs.
		pm.addActivityIfNotPresent(cn);
		var f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(cn, f);
		new AppChangeBrocastreceiver().onReceive(h.app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + p)));
		// Idling runs what the receiver's branch posted to the main looper, such as 100053.
		shadowOf(Looper.getMainLooper()).idle();
	}

	DownloadData rec(String p, int s, String path) {
		var d = DownloadDao.getInstance(h.app);
		// A negative s deletes, a positive one writes a fresh record with that status and path,
		// and 0 only reads; the result is the stored record or null.
		if (s < 0) d.delete(p);
		if (s > 0) {
			var r = new DownloadData();
			r.setPackageName(p);
			r.setDownloadStatus(s);
			r.setFilePath(path);
			d.insert(r);
		}
		return d.getByPackage(p);
	}

	// the colour of each step row's text: g(ray), b(lack), r(ed) or ?
	static String hl(Activity a) {
		String s = "";
		var f = (ViewGroup) view(a, "taskflow");
		for (int i = 0; i < f.getChildCount(); i++) {
			// The text colour of each row's info_center view is matched against vj_textgray,
			// vj_textblack and vj_textred.
			int x = ((TextView) f.getChildAt(i).findViewById(ResourceUtil.getViewId(a, "info_center"))).getCurrentTextColor();
			String l = "?";
			for (String k : new String[] { "gray", "black", "red" })
				if (x == a.getColor(ResourceUtil.getColorId(a, "vj_text" + k))) l = k.substring(0, 1);
			s += l;
		}
		return s;
	}

	@Test
	@Config(qualifiers = "xxhdpi")
	public void showsTheTask() throws Exception {
		var a = open("t101");
		waitFor(() -> ((ImageView) view(a, "iv")).getDrawable() != null);
		assertEquals("[返回, 任务详情, 阿尔法阅读, 12.6M, 下载安装并试玩3秒, 海量小说免费读, 奖励 +, 2.00, 金币, 任务步骤, 奖励明细, 1, 下载安装, 2, 打开应用试玩3秒, 注：试玩时请保持联网, 阿尔法阅读是一款免费小说阅读应用，下载安装后打开试玩3秒即可领取奖励。, 立即下载]",
				texts(a.getWindow().getDecorView()).toString());
		assertEquals("??r", hl(a));
		assertEquals(3, ((ViewGroup) view(a, "gallery")).getChildCount());
		var p = ((ViewGroup) ((ViewGroup) view(a, "gallery")).getChildAt(0)).getChildAt(0).getLayoutParams();
		assertEquals("300x480", p.width + "x" + p.height);
		a.tab2View.performClick();
		assertEquals("[1, 下载安装, +1.5, 2, 试玩3秒, +0.5]gg", texts(view(a, "taskflow")) + hl(a));
		a.tab1View.performClick();
		assertEquals("??r", hl(a));
		var d = open("t104");
		assertEquals(View.GONE, view(d, "scrollview").getVisibility());
		assertEquals(View.GONE, view(d, "taskbtn").getVisibility());
	}

	@Test
	public void downloadsAndRunsTheTrialCountdown() throws Exception {
		var a = open("t101");
		a.stateButton.performClick();
		// The label changes on the click itself; next() then waits until the installer intent has
		// been started.
		assertEquals("正在连接", b(a));
		Intent i = next();
		assertEquals("com.vjdemo.alpha.apk", i.getData().getLastPathSegment());
		assertEquals("application/vnd.android.package-archive", i.getType());
		assertEquals(100, a.progressBar.getProgress());
		// Pausing and resuming around the broadcast makes the page re-read its record, as
		// resumeDerivesTheStateFromTheRecord checks.
		c.pause();
		install("com.vjdemo.alpha");
		c.resume();
		assertEquals("继续体验", b(a));
		assertEquals("体验时间还不够哦，请点击继续体验3分钟后即获得奖励", t());
		a.stateButton.performClick();
		// The click opens the installed app through its launch intent, and service() then runs the
		// countdown that waitFor's idles let fire.
		assertEquals("com.vjdemo.alpha", next().getComponent().getPackageName());
		service();
		waitFor(a::isFinishing);
		assertEquals(1000, shadowOf(a).getResultCode());
		assertEquals(2, n("request t101"));
		var r = w.requestId;
		// The countdown's end also starts the wall with the taskinfo extra, and delivering it
		// makes the wall load a new list, seen as a new requestId.
		Intent i2 = next();
		assertEquals("taskinfo", i2.getStringExtra("taskinfo"));
		w.onNewIntent(i2);
		waitFor(() -> !r.equals(w.requestId));
	}

	@Test
	public void installWithoutCountdownWaitsForTheList() throws Exception {
		var a = open("t102");
		a.stateButton.performClick();
		next();
		c.pause();
		install("com.vjdemo.beta");
		c.resume();
		// t102 has no countdown, so AppChangeBrocastreceiver drops the record and adds the package
		// to the pending list; the page then shows its download label again on a red background.
		assertEquals("立即下载", b(a));
		assertEquals(ResourceUtil.getDrawableId(a, "vj_task_red_bg"), shadowOf(a.stateButton.getBackground()).getCreatedFromResId());
		assertEquals("任务进行中，返回列表刷新", t());
		assertTrue(PendingTaskStore.getPendingPackages(a).contains("com.vjdemo.beta"));
		assertNull(rec("com.vjdemo.beta", 0, null));
		a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(1000, shadowOf(a).getResultCode());
		assertTrue(shadowOf(a.toast).isCancelled());
		// the wall's reload drops the installed task
		var r = w.requestId;
		w.onActivityResult(0, 1000, null);
		waitFor(() -> !r.equals(w.requestId));
		assertEquals("t101 four five one", QdiActivityTest.ids(w.cpaTasks));
	}

	@Test
	public void installsADownloadedFileOrDownloadsAgain() throws Exception {
		File f = new File(h.app.getExternalFilesDir(null), "x.apk");
		f.createNewFile();
		// A status-3 record pointing at an existing file makes the button install that file
		// without downloading.
		rec("com.vjdemo.alpha", 3, f.getPath());
		var a = open("t101");
		assertEquals("立即安装", b(a));
		a.stateButton.performClick();
		assertEquals(f.getPath(), next().getData().getPath());
		f.delete();
		a.stateButton.performClick();
		assertEquals("com.vjdemo.alpha.apk", next().getData().getLastPathSegment());
		assertEquals(3, n("request t101"));
	}

	@Test
	public void categoryTwoOpensTheAppAndCountsDown() throws Exception {
		install("com.vjdemo.gamma");
		// The app is installed before the page opens, so t103 starts at 打开; its countdown fields
		// are set through open's name/value pairs.
		var a = open("t103", "countDownFlag", "1", "countDownValue", "2");
		assertEquals("打开", b(a));
		a.stateButton.performClick();
		assertEquals("com.vjdemo.gamma", next().getComponent().getPackageName());
		service();
		waitFor(a::isFinishing);
		assertEquals(1000, shadowOf(a).getResultCode());
		assertEquals(1, n("request t103"));
	}

	@Test
	public void adTaskDownloadsThroughTheAdSdk() throws Exception {
		var a = open("ad-com.vjad.one");
		a.stateButton.performClick();
		waitFor(() -> b(a).matches("下载中\\d+%") && a.progressBar.isShown());
		waitFor(() -> !a.progressBar.isShown());
		assertEquals(1, n("request ad-com.vjad.one"));
		open("ad-com.vjad.one");
		assertEquals("任务进行中，返回列表刷新", t());
	}

	@Test
	public void serverFailuresLeaveTheButtonWorking() throws Exception {
		var a = open("t102", "requestUrl", h.server.url() + "request?taskId=x");
		a.stateButton.performClick();
		waitFor(() -> n("request x") == 1 && !a.busy);
		a.stateButton.performClick();
		waitFor(() -> n("request x") == 2 && !a.busy);
		h.server.stop();
		// With the server stopped the request fails with the network toast, yet a later click
		// still starts connecting.
		a.stateButton.performClick();
		waitFor(() -> "网络连接不稳定，请稍后再试".equals(t()));
		a.stateButton.performClick();
		assertEquals("正在连接", b(a));
	}

	@Test
	public void failedOrBlockedDownloads() throws Exception {
		// taskKey is the download address, so a path the stub does not serve makes download return
		// false.
		var a = open("t101", "taskKey", h.server.url() + "x");
		a.stateButton.performClick();
		waitFor(() -> "当前下载的任务失败了".equals(t()));
		assertNull(rec("com.vjdemo.alpha", 0, null));
		var d = open("t102");
		d.stateButton.performClick();
		waitFor(() -> b(d).startsWith("下载"));
		a.stateButton.performClick();
		assertEquals("您正在进行别的任务", t());
	}

	@Test
	public void leavingClosesThePage() throws Exception {
		PendingTaskStore.addPendingPackage(h.app, "com.vjdemo.gamma");
		var a = open("t103");
		assertEquals("任务进行中，返回列表刷新", t());
		view(a, "back").performClick();
		assertTrue(a.isFinishing());
		assertTrue(shadowOf(a.toast).isCancelled());
		// Leaving by the back view sets no result, unlike the back key after an install, which set
		// 1000.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}

	String st(String p, int... ss) {
		String s = "";
		for (int x : ss) {
			rec(p, x, null);
			c.pause().resume();
			// Per status: write or delete the record, pause and resume, then note the button text
			// and + if a record remains or - if it was removed.
			s += b(c.get()) + (rec(p, 0, null) == null ? "-" : "+") + " ";
		}
		return s;
	}

	@Test
	public void resumeDerivesTheStateFromTheRecord() throws Exception {
		open("t101");
		// Status 1 with no running task shows 下载中 but loses its record, which the running flag
		// below prevents.
		assertEquals("下载中- 立即安装+ 立即下载- 继续体验+ 继续体验+ 立即下载- ", st("com.vjdemo.alpha", 1, 3, 4, 5, 2, -1));
		TaskFlagStore.setTaskRunning(true);
		assertEquals("下载中+ ", st("com.vjdemo.alpha", 1));
		open("t103");
		// On t103 statuses 5, 1 and 4 all show 继续体验 and keep their record.
		assertEquals("打开- 立即安装+ 继续体验+ 继续体验+ 继续体验+ ", st("com.vjdemo.gamma", -1, 3, 5, 1, 4));
		c.destroy(); // t101's page stays open, with one receiver
		assertEquals(1, shadowOf(h.app).getRegisteredReceivers().stream()
				.filter(r -> r.broadcastReceiver instanceof XlmobiDonwloadDataProviderReceiver).count());
	}

	@Test
	public void highlightsTheStatusStep() throws Exception {
		var a = open("t105");
		// t105's status marks one of three rows black: the middle one by default, and the first or
		// third for taskStatus 0 or 2.
		assertEquals("gbg", hl(a));
		assertEquals(View.GONE, view(a, "taskbtn").getVisibility());
		assertEquals("bgg", hl(open("t105", "taskStatus", "0")));
		assertEquals("ggb", hl(open("t105", "taskStatus", "2")));
		a = open("t101", "taskStatus", "2");
		assertEquals("gb", hl(a));
		assertEquals(View.GONE, view(a, "taskbtn").getVisibility());
	}

	@Test
	public void downloadEventsOfOtherTasksAreIgnored() throws Exception {
		var a = open("t101");
		DownloadEventHub.started("x");
		// Events tagged with another key leave the page as it was, because the page matches the
		// tag against its own taskKey.
		DownloadEventHub.progress(512, 2048, "x");
		DownloadEventHub.finished("x");
		assertEquals("立即下载", b(a));
		assertFalse(a.progressBar.isShown());
		DownloadEventHub.started(a.taskKey);
		assertEquals("下载中", b(a));
		DownloadEventHub.progress(512, 2048, a.taskKey);
		assertEquals("下载中 25%", b(a));
		assertEquals(25, a.progressBar.getProgress());
		DownloadEventHub.finished(a.taskKey);
		assertEquals("下载完成", b(a));
	}
}
