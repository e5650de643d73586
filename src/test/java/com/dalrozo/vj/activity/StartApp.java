/*
 * Opens the launcher as a user who granted everything, and waits until its percent label leaves 0%
 * and it finishes itself. Then it starts the wall from the intent the launcher queued and waits
 * for its first response. For each screen it prints the texts and writes a PNG of the decor view.
 */
package com.dalrozo.vj.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.miberix.DevNativeActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start run (mvn -Pstart test): the app from its launcher against the stub task server, as a
 * user who granted the permissions opens it. Prints each screen's texts and writes screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		// The vj.data system property picks another task file.
		AppHarness harness = new AppHarness(System.getProperty("vj.data", "stubs/data/tasks.json"));
		System.out.println("task server: " + harness.server.url());
		harness.grantAll();
		DevNativeActivity launcher = Robolectric.buildActivity(DevNativeActivity.class).setup().get();
		AppHarness.waitFor(() -> !AppHarness.text(launcher, "dev_percent").equals("0%"));
		show("launcher", launcher);
		AppHarness.waitFor(() -> launcher.isFinishing());
		QdiActivity wall = AppHarness.start(QdiActivity.class, shadowOf(harness.app).getNextStartedActivity());
		AppHarness.waitFor(() -> wall.requestId != null);
		show("offer wall", wall);
		harness.stop();
	}

	static void show(String name, Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + name + ": " + AppHarness.texts(root));
		// The bitmap takes the root's laid-out size, fixed by the w360dp-h720dp qualifiers; native
		// graphics mode makes the drawing real.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Spaces become dashes, so "offer wall" is written to target/offer-wall.png.
		String file = "target/" + name.replace(' ', '-') + ".png";
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality argument is ignored.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: " + file);
	}
}
