/*
 * Tests the share flow from the wall's share rows. It covers the target sheet, the optional tip
 * before sharing and the share intents and their toasts. It also covers the Weibo share screen and
 * its result, which reloads the wall. Before each test the wall is opened, the tip is enabled, and
 * the expected share text is built from the first share task.
 */
package com.dalrozo.vj.activity;

import static com.dalrozo.vj.activity.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.dalrozo.vj.model.TaskData;
import com.dalrozo.vj.utils.PendingTaskStore;
import com.dalrozo.vj.utils.TaskFlagStore;

import java.nio.file.*;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	AppHarness harness = new AppHarness();
	QdiActivity w;
	TaskData t;
	String text;

	@Before
	public void open() {
		w = harness.openWall();
		TaskFlagStore.setShareTipEnabled(true);
		t = w.adapter.getTasks().get(0);
		// The title, a fixed line, then the server's s/ link for the task.
		text = t.getTitle() + "\n点击链接查看详情\n" + harness.server.url() + "s/" + t.getTaskId();
	}

	@After
	public void stop() {
		harness.stop();
	}

	static void click(Activity a, String id) {
		view(a, id).performClick();
	}

	View row(int n) {
		// getChildAt counts visible children only, so the header and CPA rows are added and the
		// first visible position is subtracted.
		return w.listView.getChildAt(1 + w.adapter.getCpaTasks().size() + n - w.listView.getFirstVisiblePosition());
	}

	void share(int n) {
		row(n).findViewById(w.getResources().getIdentifier("item_share", "id", w.getPackageName())).performClick();
	}

	Intent next() {
		// Waits until an activity is queued, then pops it.
		waitFor(() -> shadowOf(harness.app).peekNextStartedActivity() != null);
		return shadowOf(harness.app).getNextStartedActivity();
	}

	boolean tipShows(String b) {
		click(w, b);
		return view(w, "sharetip").getVisibility() == View.VISIBLE;
	}

	void toast(String s) {
		waitFor(() -> s.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void shareButtonOpensSheetWithAllowedTargets() {
		// Row 1 (s202) offers fewer targets than row 0; cancel or a tap on the sheet's background
		// empties it.
		share(1);
		assertEquals("s202", w.currentTask.getTaskId());
		assertEquals(List.of("取消", "微信好友", "新浪微博"), texts(w.bottomLayout));
		click(w, "share_cancel");
		assertEquals(List.of(), texts(w.bottomLayout));
		share(0);
		assertEquals(List.of("取消", "微信好友", "朋友圈", "新浪微博"), texts(w.bottomLayout));
		w.bottomLayout.performClick();
		assertEquals(List.of(), texts(w.bottomLayout));
	}

	@Test
	public void wechatGetsTitleAndShortLinkAfterTheTip() throws Exception {
		share(0);
		// The tip is on for k 0 and 1 and off afterwards. Even k shares to friends (ShareImgUI)
		// and odd k to the timeline, which alone gets Kdescription.
		for (int k = 0; k < 4; k++) {
			TaskFlagStore.setShareTipEnabled(k < 2);
			assertEquals(k < 2, tipShows(k % 2 == 0 ? "friend" : "wall"));
			if (k < 2) {
				click(w, "sharetip_share");
			}
			Intent i = next();
			assertEquals(k + 1, ShadowToast.shownToastCount());
			assertEquals("分享操作正在后台进行", ShadowToast.getTextOfLatestToast());
			assertEquals("com.tencent.mm.ui.tools." + (k % 2 == 0 ? "ShareImgUI" : "ShareToTimeLineUI"), i.getComponent().getClassName());
			assertEquals(text, i.getStringExtra(Intent.EXTRA_TEXT));
			byte[] png = Files.readAllBytes(Paths.get(((Uri) i.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
			// A PNG file starts with one byte and then the letters PNG, so bytes 1 to 3 prove the
			// stream is a PNG.
			assertEquals("image/* PNG", i.getType() + " " + new String(png, 1, 3));
			assertEquals(k % 2 == 1 ? text : null, i.getStringExtra("Kdescription"));
		}
		// A task the server does not know fails with the share-failure toast; with the server
		// stopped, the network toast appears instead.
		w.currentTask = new TaskData("x", "x", null, null, true, true, true);
		click(w, "friend");
		toast("分享失败，请重新分享");
		harness.server.stop();
		click(w, "friend");
		toast("网络连接不稳定，请稍后再试");
	}

	@Test
	public void weiboScreenSendsAndTheWallReloads() {
		share(0);
		click(w, "sinaweibo");
		Intent i = next();
		assertEquals(WeiBoShareActivity.class.getName(), i.getComponent().getClassName());
		WeiBoShareActivity s = start(WeiBoShareActivity.class, i);
		assertEquals(text, text(s, "share_text"));
		click(s, "share_send");
		Intent out = next();
		assertEquals("com.sina.weibo", out.getPackage());
		assertEquals(text, out.getStringExtra(Intent.EXTRA_TEXT));
		// Sending starts a com.sina.weibo intent and sets result 5000; feeding 5000 back to the
		// wall reloads it.
		assertEquals(5000, shadowOf(s).getResultCode());
		String rid = w.requestId;
		shadowOf(w).receiveResult(i, 5000, null);
		waitFor(() -> !rid.equals(w.requestId));
		s = start(WeiBoShareActivity.class, i);
		click(s, "back");
		assertTrue(s.isFinishing());
		// Back finishes the screen as cancelled and starts nothing.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(s).getResultCode());
		assertNull(shadowOf(harness.app).getNextStartedActivity());
	}

	@Test
	public void taskPageAndIncomePageShowAndGoBack() {
		int p = 1 + w.adapter.getCpaTasks().size();
		w.listView.performItemClick(row(0), p, p);
		Activity a = start(TaskCenterPageActivity.class, next());
		assertEquals(t.getTitle(), text(a, "center_title"));
		click(a, "back");
		assertTrue(a.isFinishing());
		click(w, "list");
		a = start(MyincomeActivity.class, next());
		assertEquals("我的收益", text(a, "title"));
		assertTrue(text(a, "income_user").contains(PendingTaskStore.userId));
		click(a, "back");
		assertTrue(a.isFinishing());
	}

	@Test
	public void tipBoxTurnsTheTipOffInEachButton() {
		share(0);
		// per button: with the box ticked the tip is off for the next share, unticked it stays on
		for (String b : new String[] { "sharetip_share", "sharetip_cancel", "sharetip_close" }) {
			TaskFlagStore.setShareTipEnabled(true);
			click(w, "friend");
			click(w, "sharetip_select");
			click(w, b);
			assertFalse(b, tipShows("friend"));
			TaskFlagStore.setShareTipEnabled(true);
			click(w, "friend");
			click(w, "sharetip_select");
			click(w, b);
			assertTrue(b, tipShows("friend"));
		}
	}

	@Test
	public void targetsTheTaskDoesNotAllowDoNothing() {
		TaskFlagStore.setShareTipEnabled(false);
		// A task that allows no target ignores all three buttons without a toast. Afterwards each
		// allowed Weibo click starts exactly one intent carrying the task as data.
		w.currentTask = new TaskData("s202", "x", null, null, false, false, false);
		click(w, "friend");
		click(w, "wall");
		click(w, "sinaweibo");
		w.currentTask = t;
		// two allowed shares in turn: the first intents started must be theirs
		for (int k = 0; k < 2; k++) {
			click(w, "sinaweibo");
			assertEquals(t, next().getSerializableExtra("data"));
		}
		assertNull(shadowOf(harness.app).getNextStartedActivity());
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
