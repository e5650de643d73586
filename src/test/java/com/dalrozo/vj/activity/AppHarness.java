/*
 * Each harness starts a TaskServer with a JSON data file, publishes its url as the vj.server
 * system property, and resets static state that would carry over between Robolectric tests in one
 * JVM: NativeManager, QdiActivity's native responses and reward unit, IVJAPI.midStute and the
 * running flag. Tests then go through the real launcher with launch or openWall, drive the main
 * looper with waitFor, and read screens with the static view helpers.
 */
package com.dalrozo.vj.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mobads.appoffers.data.NativeManager;
import com.dalrozo.vj.listener.IVJAPI;
import com.dalrozo.vj.utils.TaskFlagStore;
import com.miberix.DevNativeActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.TaskServer;

/** Runs the app from its launcher against the stub task server started in-process. */
public class AppHarness {
	public final TaskServer server;
	public final Application app;

	public AppHarness(String dataFile) {
		server = TaskServer.start(0, dataFile);
		System.setProperty("vj.server", server.url());
		app = RuntimeEnvironment.getApplication();
		NativeManager.rewind();
		QdiActivity.nativeResponses.clear();
		QdiActivity.rewardUnit = "";
		IVJAPI.midStute = false;
		TaskFlagStore.setTaskRunning(false);
	}

	public AppHarness() {
		this("stubs/data/tasks.json");
	}

	public void grantAll() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/** Idles the main looper, moving its clock on, until the condition holds (at most 15 s). */
	public static void waitFor(BooleanSupplier condition) {
		// The deadline is wall-clock time, because worker threads such as downloads run in real
		// time while the looper clock moves only through idleFor.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				// The sleep gives those threads time to post their results before the next idle.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// Each pass runs main-looper posts due within 50 ms more, such as MyTask's ticks, so a
			// 3000 ms countdown in DownloadService fires after about 60 passes.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Starts the launcher and waits for the intent it opens the wall with. */
	public Intent launch() {
		ActivityController<DevNativeActivity> launcher = Robolectric.buildActivity(DevNativeActivity.class).setup();
		// The launcher finishes right after starting the wall, so isFinishing marks that the
		// wall's intent is queued.
		waitFor(() -> launcher.get().isFinishing());
		// Taking the intent removes it from the shadow's queue, so each started intent is read
		// once.
		return shadowOf(app).getNextStartedActivity();
	}

	/** Opens the wall as the launcher does and waits for its list to load. */
	public QdiActivity openWall() {
		grantAll();
		QdiActivity wall = Robolectric.buildActivity(QdiActivity.class, launch()).setup().get();
		waitFor(() -> wall.requestId != null);
		return wall;
	}

	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	public static View view(Activity activity, String id) {
		return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
	}

	public static String text(Activity activity, String id) {
		return ((TextView) view(activity, id)).getText().toString();
	}

	/** The texts of every shown TextView under the view, in layout order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		// INVISIBLE counts as hidden just like GONE, and a hidden group drops its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out;
	}

	public void stop() {
		server.stop();
	}
}
