package com.solnevan.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnevan.android.activity.LandingActivity;
import com.solnevan.android.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start, with Robolectric as its host: starts the server stand-in, launches LandingActivity
 * under the manifest's Recruit, picks the language given on the command line (en or zh) on a first
 * run, follows the landing flow into MainActivity, and for each screen prints its visible texts and
 * saves a PNG under target/screens/. Not named like a test, so the plain test run leaves it out.
 */
public class AppLauncher {
	public static void main(String[] args) {
		System.setProperty("launcher.lang", args.length > 0 ? args[0] : "en");
		Result result = new JUnitCore().run(Launch.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Launch {
		@Test
		public void run() throws Exception {
			TestSupport.setUp();
			LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
			show("landing", landing);
			View picker = landing.findViewById(R.id.landing_languageLayout);
			if (picker.getVisibility() == View.VISIBLE) {
				boolean chinese = "zh".equals(System.getProperty("launcher.lang"));
				landing.findViewById(chinese ? R.id.landing_chinese : R.id.landing_english).performClick();
			}
			final MainActivity main = Robolectric.buildActivity(MainActivity.class,
					TestSupport.waitForStart(landing, MainActivity.class)).setup().get();
			// Gives the banner request its answer before the screen is shown.
			TestSupport.idleUntil(() -> main.findViewById(R.id.bannerView).getVisibility() == View.VISIBLE);
			show("main", main);
		}

		private static void show(String name, Activity activity) throws Exception {
			TestSupport.idleUntil(() -> true);
			View root = activity.getWindow().getDecorView();
			System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")");
			printTexts(root);
			Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File file = new File("target/screens/" + name + ".png");
			file.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("saved " + file.getPath());
		}

		private static void printTexts(View view) {
			if (!view.isShown()) {
				return;
			}
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				System.out.println("  " + ((TextView) view).getText());
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					printTexts(((ViewGroup) view).getChildAt(i));
				}
			}
		}
	}
}
