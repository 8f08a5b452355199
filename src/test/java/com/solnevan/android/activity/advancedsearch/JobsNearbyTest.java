/*
 * Tests for the nearby-jobs screen and its map overlay, run under Robolectric against the local
 * job-board server that TestSupport.setUp returns. setUp grants fine location permission and gives
 * the shadow LocationManager a fixed GPS fix, so EasyLocationManager has a location to send. The
 * tests check the list built from the response and its item click, the overlay's banner text and
 * both ways of closing it, and that a request made with the server stopped yields null. The nearby
 * helper calls JobsNearbyManager directly and blocks on its callback, so the overlay can be fed
 * the same JSON the screen would get.
 */
package com.solnevan.android.activity.advancedsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.solnevan.android.R;
import com.solnevan.android.TestSupport;
import com.solnevan.android.managers.EasyLocationManager;
import com.solnevan.android.managers.JobsNearbyManager;
import com.solnevan.android.model.job.Job;

import jobboard.JobBoardServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JobsNearbyTest {
	/**
	 * Kept so failedRequestGivesNull can stop the server that setUp started.
	 */
	private JobBoardServer server;

	@Before
	public void setUp() {
		server = TestSupport.setUp();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(22.2812);
		here.setLongitude(114.156);
		// The shadow LocationManager records these coordinates as its GPS location.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
	}

	@Test
	public void listsJobsAroundCurrentLocation() {
		JobsNearbyActivity activity = Robolectric.buildActivity(JobsNearbyActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.jobList_listView);
		// The adapter is set only after the asynchronous request finishes, so the main looper is
		// idled until it appears; a false result means the wait gave up.
		assertTrue(TestSupport.idleUntil(() -> list.getAdapter() != null));
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Barista (Weekends)", ((RecommendedJob) list.getAdapter().getItem(0)).getTitle());
		// Position 2 is the last of the three rows, and the started intent must carry that row's
		// Job under the "job" extra.
		shadowOf(list).performItemClick(2);
		assertEquals("J1003", ((Job) shadowOf(activity).getNextStartedActivity().getSerializableExtra("job")).getID());
	}

	@Test
	public void overlayShowsBannerTextAndCloses() throws Exception {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		JSONObject json = new JSONObject(nearby(host));
		// Two passes. The first closes with the close button and expects the server's own banner
		// message. The second closes with the cancel area and expects the text written into the
		// shared JSON at the end of the first pass.
		for (int close : new int[] { R.id.close_button, R.id.cancelArea }) {
			JobsNearbyMapFragment overlay = new JobsNearbyMapFragment();
			overlay.setJobsNearbyJson(json);
			// commitNow attaches the fragment at once, so getView is non-null on the next line.
			host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, overlay).commitNow();
			TextView text = overlay.getView().findViewById(R.id.jobsAroundYou_textView);
			assertEquals(close == R.id.close_button ? "3 jobs around you" : "Hot jobs", text.getText().toString());
			overlay.getView().findViewById(close).performClick();
			// Removal is posted to the main looper, so the test idles until the fragment is gone.
			assertTrue(TestSupport.idleUntil(() -> !overlay.isAdded()));
			// the map inside went with the overlay
			assertTrue(host.getSupportFragmentManager().getFragments().isEmpty());
			json.put("MapBannerMsg", "Hot jobs");
		}
	}

	@Test
	public void failedRequestGivesNull() {
		// Stopping the server makes the request fail. The finally block restarts it so later tests
		// still find it running.
		server.stop();
		try {
			assertNull(nearby(Robolectric.buildActivity(FragmentActivity.class).setup().get()));
		} finally {
			JobBoardServer.ensureStarted();
		}
	}

	private static String nearby(FragmentActivity host) {
		// The one-element array lets the lambda store the answer, and "" means no answer yet. A
		// null result also ends the wait, because null is not "", and it is then returned as is.
		String[] output = { "" };
		JobsNearbyManager.getInstance().getJobsNearby(host, EasyLocationManager.getInstance(host).getLocation(), o -> output[0] = o);
		// The wait's outcome is ignored: if it times out, "" is returned and the caller's
		// assertion fails.
		TestSupport.idleUntil(() -> !"".equals(output[0]));
		return output[0];
	}
}
