package com.dalrozo.vj.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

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
		String shown = AppHarness.texts(wall.listView).toString();
		// the first CPA page is limited to two rows, then the share tasks, then the ads' tasks are in the list
		assertTrue(shown, shown.contains("t101") || wall.adapter.getCpaTasks().size() == 2);
		assertEquals(2, wall.adapter.getCpaTasks().size());
		assertEquals(2, wall.adapter.getTasks().size());
		assertEquals(4, wall.adapter.getCount());
	}
}
