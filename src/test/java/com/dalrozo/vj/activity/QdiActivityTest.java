/*
 * Tests QdiActivity, the task wall, against the harness's stub server. The helpers read the wall's
 * adapter, the more bar inside the last CPA row and the list footer. Loads are awaited by watching
 * requestId change, since every applied response gives a new one. Tests drive the wall through
 * clicks, touch events, activity results and configuration changes. Other tests set fields and
 * call handleMessage, loadData, filterTasks and ResponseParser directly and compare task id
 * strings.
 */
package com.dalrozo.vj.activity;

import static android.content.DialogInterface.*;
import static com.dalrozo.vj.activity.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.*;
import android.os.*;
import android.view.*;
import android.widget.HeaderViewListAdapter;
import com.dalrozo.vj.dao.DownloadDao;
import com.dalrozo.vj.listener.IVJAPI;
import com.dalrozo.vj.model.*;
import com.dalrozo.vj.utils.PendingTaskStore;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class QdiActivityTest {
	AppHarness h = new AppHarness();
	/**
	 * Collects the values passed to the static IVJAPI.state callback once a test installs st::add
	 * there.
	 */
	List<Integer> st = new ArrayList<>();

	@After
	public void stop() {
		h.stop();
		// Cleared so an ad file set by cacheNativeAdsSkipsKnownNames is not read by later tests.
		System.clearProperty("vj.ads");
	}

	// a harness on stubs/data/tasks.json with a replaced by b, written into target/
	void use(String a, String b) throws Exception {
		Files.copy(Paths.get("stubs/data/icon.png"), Paths.get("target/icon.png"), StandardCopyOption.REPLACE_EXISTING);
		Path p = Paths.get("target/w3-data.json");
		Files.writeString(p, Files.readString(Paths.get("stubs/data/tasks.json")).replace(a, b));
		// The old harness is stopped because the field is replaced and After stops only the last
		// one.
		h.stop();
		h = new AppHarness(p.toString());
	}

	/**
	 * r runs after the launch intent exists but before permissions are granted and onCreate runs,
	 * so it can install callbacks or stop the server first.
	 */
	ActivityController<QdiActivity> wall(Runnable r) {
		Intent i = h.launch();
		r.run();
		h.grantAll();
		return Robolectric.buildActivity(QdiActivity.class, i).setup();
	}

	static String ids(List<?> l) {
		// Mixed lists are accepted; anything that is neither TaskData nor CpaTaskData throws
		// ClassCastException. The replace shortens ids, e.g. "ad-com.vjad.one" becomes "one".
		return l.stream().map(o -> o instanceof TaskData t ? t.getTaskId() : ((CpaTaskData) o).getTaskId())
				.collect(Collectors.joining(" ")).replace("ad-com.vjad.", "");
	}

	static String rows(QdiActivity w) {
		return ids(IntStream.range(0, w.adapter.getCount()).mapToObj(w.adapter::getItem).toList());
	}

	static View bar(QdiActivity w) {
		// The more bar lives inside the last CPA row, so that row is built with getView and
		// item_more is looked up by resource name.
		return w.adapter.getView(w.adapter.getCpaTasks().size() - 1, null, w.listView).findViewById(
				w.getResources().getIdentifier("item_more", "id", w.getPackageName()));
	}

	static View foot(QdiActivity w) {
		// The list's adapter wraps header and footer, so its last position is the footer.
		HeaderViewListAdapter a = (HeaderViewListAdapter) w.listView.getAdapter();
		return a.getView(a.getCount() - 1, null, w.listView);
	}

	static void load(QdiActivity w, Runnable r) {
		// requestId must be non-null here, or the wait throws; the method returns only once a new
		// response is applied.
		String x = w.requestId;
		r.run();
		waitFor(() -> !x.equals(w.requestId));
	}

	static Intent next(QdiActivity w) {
		// Pops the intent, so each call consumes one started activity; null when none is queued.
		return shadowOf(w.getApplication()).getNextStartedActivity();
	}

	@Test
	public void permissionGate() {
		// No grantAll, so the permission dialog appears and its negative button finishes the wall.
		Intent i = h.launch();
		QdiActivity w = Robolectric.buildActivity(QdiActivity.class, i).setup().get();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("权限申请", shadowOf(d).getTitle());
		d.getButton(BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(w.isFinishing());
		// Even with storage granted the dialog shows again. Its positive button opens the app
		// details settings for com.miberix and finishes the wall before any request is made.
		shadowOf(h.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		QdiActivity w2 = Robolectric.buildActivity(QdiActivity.class, i).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent s = next(w2);
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS package:com.miberix", s.getAction() + " " + s.getData());
		assertTrue(w2.isFinishing());
		assertNull(w2.requestId);
	}

	@Test
	public void loading() throws Exception {
		// Replacing the unit word in the data changes the title, which shows the title comes from
		// the served data.
		use("金币", "元");
		QdiActivity w = wall(() -> IVJAPI.state = st::add).get();
		waitFor(() -> w.requestId != null && h.server.calls().size() == 7);
		assertEquals(List.of(3), st);
		assertEquals("免费获取收益", text(w, "title"));
		// Only the first two CPA rows are shown before the bar is used, though cpaTasks holds all
		// five.
		assertEquals("t101 t102 s201 s202", rows(w));
		// the ads went out as adJson and came back as tasks; every task is reported once
		assertEquals("t101 t102 one two three", ids(w.cpaTasks));
		assertEquals(7, new HashSet<>(h.server.calls()).size());
		// The server is stopped before onCreate, so the first load fails with the toast and the
		// footer's retry text.
		QdiActivity down = wall(h.server::stop).get();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("网络连接不稳定，请稍后再试", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("加载失败，点击重试"), texts(foot(down)));
	}

	@Test
	public void moreTasks() {
		QdiActivity w = h.openWall();
		// The first click shows the already loaded tasks without a request, so no load wrapper is
		// needed.
		bar(w).performClick();
		assertEquals("t101 t102 one two three s201 s202", rows(w));
		load(w, bar(w)::performClick);
		assertEquals("t101 t102 one two three four five s201 s202", rows(w));
		bar(w).performClick();
		// After the last page the bar hides itself.
		waitFor(() -> bar(w).getVisibility() == View.GONE);
		ShadowConnectivityManager cm = shadowOf(w.getSystemService(ConnectivityManager.class));
		NetworkInfo n = w.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
		// With no active network the footer click fails at once, so the toast is checked without
		// waiting.
		cm.setActiveNetworkInfo(null);
		foot(w).performClick();
		assertEquals("网络连接不稳定，请稍后再试", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("加载失败，点击重试"), texts(foot(w)));
		cm.setActiveNetworkInfo(n);
		// A wrong server path makes the request fail asynchronously instead; the url is restored
		// before the next loads.
		System.setProperty("vj.server", h.server.url() + "x/");
		foot(w).performClick();
		waitFor(() -> texts(foot(w)).contains("加载失败，点击重试"));
		System.setProperty("vj.server", h.server.url());
		load(w, foot(w)::performClick);
		load(w, foot(w)::performClick);
		// Two successful footer loads append t103 t104 and then t105.
		assertEquals("t101 t102 one two three four five t103 t104 t105", ids(w.cpaTasks));
		// Past the last page the footer click only shows the load-more text.
		foot(w).performClick();
		assertEquals(List.of("加载更多"), texts(foot(w)));
		load(w, () -> {
			// Actions 0, 2 and 1 are down, move and up: a 290 px drag from y 10 to 300 pulls to
			// refresh. The refresh reloads page one and collapses the rows back to two CPA tasks.
			for (int a : new int[] { 0, 2, 1 })
				w.listView.onTouchEvent(MotionEvent.obtain(0, 0, a, 10, a == 0 ? 10 : 300, 0));
		});
		assertEquals("t101 t102 s201 s202", rows(w));
	}

	@Test
	public void openingATask() {
		QdiActivity w = h.openWall();
		// Position 0 is the header, so 1 is t101; 4 is header plus two CPA rows plus the second
		// share row, s202.
		w.listView.performItemClick(null, 1, 1);
		Intent i = next(w);
		assertEquals(CpaTaskInfoActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("t101", ((CpaTaskData) i.getSerializableExtra("qdiAliad")).getTaskId());
		assertEquals(w.requestId, i.getStringExtra("rid"));
		w.listView.performItemClick(null, 4, 4);
		i = next(w);
		assertEquals(TaskCenterPageActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("s202", ((TaskData) i.getSerializableExtra("qdidata")).getTaskId());
		// Clicks while loading, or while the share tip is up, start nothing; the final assertNull
		// covers both.
		w.loading = true;
		w.listView.performItemClick(null, 1, 1);
		w.loading = false;
		w.shareTipShown = true;
		w.listView.performItemClick(null, 1, 1);
		assertNull(next(w));
	}

	@Test
	public void incomePage() {
		QdiActivity w = h.openWall();
		view(w, "list").performClick();
		assertEquals(MyincomeActivity.class.getName(), next(w).getComponent().getClassName());
	}

	@Test
	public void leavingAndComingBack() {
		ActivityController<QdiActivity> c = wall(() -> IVJAPI.state = st::add);
		QdiActivity w = c.get();
		waitFor(() -> w.requestId != null);
		w.listView.performItemClick(null, 1, 1);
		Intent i = next(w);
		// Two activity results (1000 and 5000) and a new intent with the taskinfo extra each
		// trigger a reload. Before each one the bar is opened, so the reload must collapse the
		// rows while keeping all five tasks.
		for (Runnable t : List.<Runnable>of(() -> shadowOf(w).receiveResult(i, 1000, null),
				() -> shadowOf(w).receiveResult(i, 5000, null), () -> c.newIntent(new Intent().putExtra("taskinfo", "taskinfo")))) {
			bar(w).performClick();
			load(w, t);
			assertEquals("t101 t102 s201 s202", rows(w));
			assertEquals(5, w.cpaTasks.size());
		}
		View l = w.listView;
		Configuration cf = new Configuration(w.getResources().getConfiguration());
		cf.orientation = Configuration.ORIENTATION_LANDSCAPE;
		c.configurationChange(cf);
		// The same instance survives the rotation, but the list view is rebuilt.
		assertSame(w, c.get());
		// the new list holds the header, the 4 rows and the footer
		assertNotSame(l, w.listView);
		assertEquals(6, w.listView.getCount());
		view(w, "back").performClick();
		assertTrue(w.isFinishing());
		// 3 is reported on opening and 2 after back.
		assertEquals(List.of(3, 2), st);
	}

	@Test
	public void filterTasksByTypeAndState() throws Exception {
		QdiActivity w = Robolectric.buildActivity(QdiActivity.class).setup().get();
		w.cpaTasks = new ArrayList<>();
		// id and package, then type, state, install state; a-d, f, h are pending, b has a download record
		for (String s : "a201 b201 c200 d211 e111 f101 g101 h311 i311".split(" ")) {
			w.cpaTasks.add(new CpaTaskData(new JSONObject("{taskId:" + s + ",packageName:" + s + ",taskType:" + s.charAt(1)
					+ ",taskStatus:" + s.charAt(2) + ",installState:" + s.charAt(3) + "}")));
			if ("abcdfh".indexOf(s.charAt(0)) >= 0)
				PendingTaskStore.addPendingPackage(w, s);
		}
		DownloadData d = new DownloadData();
		d.setPackageName("b201");
		DownloadDao.getInstance(w).insert(d);
		w.filterTasks();
		// Of the pending tasks only b (download record), c (install state 0) and d (status 1)
		// stay; e is dropped though not pending.
		assertEquals("b201 c200 d211 g101 i311", ids(w.cpaTasks));
	}

	@Test
	public void firstPageLimit() {
		QdiActivity w = h.openWall();
		List<CpaTaskData> all = w.cpaTasks;
		String out = "";
		// The first three rounds render 3, 2 and 5 tasks. The last round turns limitFirstPage back
		// on, clears taskList and renders 3 again.
		for (int n : new int[] { 3, 2, 5, 0 }) {
			if (n == 0) {
				w.limitFirstPage = true;
				w.taskList = null;
				n = 3;
			}
			w.cpaTasks = new ArrayList<>(all.subList(0, n));
			w.handler.handleMessage(new Message());
			out += rows(w) + " " + w.limitFirstPage + "|";
		}
		// With the limit on, three tasks still show two rows and the flag stays true; two tasks
		// clear it; with taskList null the share rows drop out.
		assertEquals("t101 t102 s201 s202 true|t101 t102 s201 s202 false|t101 t102 one two three s201 s202 false|"
				+ "t101 t102 one two three true|", out);
	}

	@Test
	public void pageOneReplacesOtherPagesAppend() {
		QdiActivity w = h.openWall();
		String out = "";
		for (int p : new int[] { 2, 1, 3 }) {
			w.cpaPage = p;
			load(w, () -> w.loadData(2));
			out += ids(w.cpaTasks) + " " + (w.taskList != null) + "|";
		}
		// Page 2 appends t103 t104, page 1 replaces the list with t101 t102, and page 3 appends
		// t105; taskList stays set only after the first load.
		assertEquals("t101 t102 one two three t103 t104 true|t101 t102 false|t101 t102 t105 false|", out);
	}

	@Test
	public void cacheNativeAdsSkipsKnownNames() throws Exception {
		Path p = Paths.get("target/w3-ads.json");
		// appName is the first letter, so Aa1, Aa2 and Aa3 share the name A.
		Files.writeString(p, "[" + Stream.of("Aa1", "Bb", "Cc", "Aa2", "Dd", "Ee", "Aa3")
				.map(s -> "{appName:" + s.charAt(0) + ",appPackage:" + s + "}").collect(Collectors.joining(",")) + "]");
		System.setProperty("vj.ads", p.toString());
		QdiActivity w = h.openWall();
		bar(w).performClick();
		load(w, bar(w)::performClick);
		// Aa2 is skipped because an ad named A is already cached; after refresh the list holds Aa3
		// and Bb.
		assertEquals("t101 t102 ad-Aa1 ad-Bb ad-Cc ad-Dd ad-Ee", ids(w.cpaTasks));
		load(w, w::onRefresh);
		assertEquals("t101 t102 ad-Aa3 ad-Bb", ids(w.cpaTasks));
	}

	@Test
	public void parserLeavesMissingListsNull() throws Exception {
		ResponseParser p = new ResponseParser();
		p.parse(new JSONObject("{cpaTasks:[]}"));
		// A missing key leaves its list null, while an empty array gives an empty list.
		assertEquals("null null []", p.getTasks() + " " + p.getPageInfo() + " " + p.getCpaTasks());
		p = new ResponseParser();
		p.parse(new JSONObject("{tasks:[{taskId:s}]}"));
		assertEquals("null s", p.getCpaTasks() + " " + ids(p.getTasks()));
	}
}
