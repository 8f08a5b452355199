/*
 * Robolectric tests of how MainActivity routes at start-up: a job-alert notification intent, links
 * opened in CustomWebviewActivity, and the jobs-nearby overlay driven by a simulated GPS fix.
 * start builds the activity from a given intent. nextLink takes the next started activity, asserts
 * that it is the webview, and returns its Link extra.
 */
package com.solnevan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.solnevan.android.R;
import com.solnevan.android.TestSupport;
import com.solnevan.android.common.Recruit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestSupport.setUp();
		Recruit.getInstance().setBannerLargeIsShowed(true);
	}

	private MainActivity start(Intent intent) {
		// setClass keeps the caller's extras but points the intent at MainActivity.
		return Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class)).setup().get();
	}

	private String nextLink(MainActivity main) {
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(CustomWebviewActivity.class.getName(), next.getComponent().getClassName());
		return next.getStringExtra("Link");
	}

	@Test
	public void jobAlertNotificationShowsAlertListAndOpensPushedUrl() {
		MainActivity main = start(new Intent().putExtra("k_is_from_myjobs_notification", true).putExtra("Url", "http://x/y"));
		// The notification flag selects the jobAlert tab over the search tab, and the pushed Url
		// is opened straight away.
		assertFalse(main.getSupportFragmentManager().findFragmentByTag("jobAlert").isHidden());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("search").isHidden());
		assertEquals("http://x/y", nextLink(main));
	}

	@Test
	public void pagesOpenInWebview() {
		MainActivity main = start(new Intent());
		assertFalse(main.getSupportFragmentManager().findFragmentByTag("search").isHidden());
		// Each link is checked only up to its path; the query string after the ? is not compared.
		String server = main.getString(R.string.server_url);
		main.displayRecruitmentDay();
		assertTrue(nextLink(main).startsWith(server + "/pages/recruitment-day?"));
		main.displayArticle();
		assertTrue(nextLink(main).startsWith(server + "/pages/article?"));
		main.displaySalaryCheck();
		assertTrue(nextLink(main).startsWith(server + "/pages/salary-check?"));
	}

	@Test
	public void knownLocationShowsJobsNearbyOverlay() {
		// Permission and a fix stamped with the current time are set before MainActivity starts,
		// so the location exists during start-up.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(22.2820);
		here.setLongitude(114.1585);
		here.setTime(System.currentTimeMillis());
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);

		MainActivity main = start(new Intent());
		// The overlay fragment appears some time after setup, so the test idles for it, up to
		// TestSupport's 15 s limit.
		assertTrue(TestSupport.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_overlayLayout) != null));
		TextView text = main.findViewById(R.id.jobsAroundYou_textView);
		// J1001, J1002 and J1003 lie within 2 km.
		assertEquals(main.getString(R.string.jobs_around_you, 3), text.getText().toString());
	}
}
