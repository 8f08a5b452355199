package com.solnevan.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.yanzhenjie.permission.bridge.BridgeService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import jobboard.JobBoardServer;

/**
 * What the host does for the app under Robolectric: the server stand-in, AndPermission's service,
 * a bounded wait on the main looper, and a fresh start for the app's process-wide singletons.
 */
public final class TestSupport {
	private static final String[][] SINGLETONS = {
			{ "com.solnevan.android.common.DB", "db" },
			{ "com.solnevan.android.common.AppVersionChecking", "instance" },
			{ "com.solnevan.android.managers.AdManager", "instance" },
			{ "com.solnevan.android.managers.EasyLocationManager", "instance" },
			{ "com.solnevan.android.activity.MainActivity", "instance" },
			{ "com.solnevan.android.data.LocalUploadResumeData", "localUploadResumeData" },
			{ "com.solnevan.android.data.LocalUploadCoverLetterData", "localUploadCoverLetterData" } };

	private TestSupport() {
	}

	/** Starts the server stand-in once per JVM, binds AndPermission's service and drops the singletons of an earlier test. */
	public static JobBoardServer setUp() {
		for (String[] singleton : SINGLETONS) {
			try {
				Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
				field.setAccessible(true);
				field.set(null, null);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BridgeService.class),
				Robolectric.buildService(BridgeService.class).create().get().onBind(new Intent()));
		return JobBoardServer.ensureStarted();
	}

	/** Idles until the activity has started one of the given class, passing over others (AndPermission's); null when none. */
	public static Intent waitForStart(Activity activity, final Class<? extends Activity> started) {
		final ShadowActivity shadow = shadowOf(activity);
		final Intent[] found = new Intent[1];
		idleUntil(() -> {
			for (Intent next = shadow.getNextStartedActivity(); next != null && found[0] == null; next = shadow.getNextStartedActivity()) {
				if (next.getComponent() != null && next.getComponent().getClassName().equals(started.getName())) {
					found[0] = next;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Idles the main looper until the condition holds, for at most 15 s; answers whether it held. */
	public static boolean idleUntil(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return true;
				}
				if (System.currentTimeMillis() > end) {
					return false;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
