/*
 * Checks the wall a user reaches from the launcher, and the wall built from data it refuses. The
 * second test rewrites the task file so the media id no longer matches, then starts a new harness
 * on it. It expects a wall with no task list and only the back and title texts, one that still
 * finishes on back after a rotation.
 */
package com.dalrozo.vj.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import java.nio.file.*;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	/**
	 * The second test replaces this harness, and the After method stops whichever one the field
	 * holds last.
	 */
	AppHarness harness = new AppHarness();

	@After
	public void stop() {
		harness.stop();
	}

	@Test
	public void launcherReachesTheWallWithTheServersTasks() {
		QdiActivity wall = harness.openWall();
		assertEquals("免费获取金币", AppHarness.text(wall, "title"));
		// the first two CPA tasks while there are more, then the share tasks
		List<String> shown = AppHarness.texts(wall.listView);
		for (String name : new String[] { "阿尔法阅读", "贝塔天气", "分享阿尔法阅读给好友，好友安装即得奖励", "分享贝塔天气，一起看天气" }) {
			assertTrue(shown.toString(), shown.contains(name));
		}
		// Share rows must come after the last CPA row shown.
		assertTrue(shown.indexOf("贝塔天气") < shown.indexOf("分享贝塔天气，一起看天气"));
		assertFalse(shown.contains("伽马相机"));
	}

	@Test
	public void refusedMediaIdLeavesOnlyTheBackButton() throws Exception {
		Path p = Paths.get("target/refused.json");
		// Every occurrence of vj-demo-media is replaced, so the served data carries another media
		// id.
		Files.writeString(p, Files.readString(Paths.get("stubs/data/tasks.json")).replace("vj-demo-media", "other"));
		// Stopped first because the field is overwritten next and After would only stop the new
		// harness.
		harness.stop();
		harness = new AppHarness(p.toString());
		harness.grantAll();
		ActivityController<QdiActivity> c = Robolectric.buildActivity(QdiActivity.class, harness.launch()).setup();
		// Two seconds of main-looper time let the refused response be handled; a null adapter then
		// means no task list was built.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		QdiActivity wall = c.get();
		assertNull(wall.adapter);
		assertEquals("[返回, 任务墙]", AppHarness.texts(wall.getWindow().getDecorView()).toString());
		Configuration cf = new Configuration(wall.getResources().getConfiguration());
		cf.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Back must still finish the activity after this rotation.
		c.configurationChange(cf);
		AppHarness.view(wall, "back").performClick();
		assertTrue(wall.isFinishing());
	}
}
