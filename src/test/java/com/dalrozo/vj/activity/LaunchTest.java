package com.dalrozo.vj.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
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
		assertTrue(shown.indexOf("贝塔天气") < shown.indexOf("分享贝塔天气，一起看天气"));
		assertFalse(shown.contains("伽马相机"));
	}
}
