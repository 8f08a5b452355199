/*
 * Tests for the top banner on MainActivity's search fragment, the large banner overlay, and
 * BannerManager's link handling. setUp marks the large banner as already shown and clears
 * BannerLargeView.instance, so a large banner appears only where a test turns the flag off again.
 * Private state is reached by reflection: the fragment's banner list, the static AdManager
 * instance, and BannerLargeView's startTiming. Time is driven through the main looper's clock, and
 * AsyncTask's serial executor serves as a barrier. The picks counter is shared between the
 * rotation test and its AdManager subclass.
 */
package com.solnevan.android.activity.banner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solnevan.android.R;
import com.solnevan.android.TestSupport;
import com.solnevan.android.activity.CustomWebviewActivity;
import com.solnevan.android.activity.MainActivity;
import com.solnevan.android.activity.advancedsearch.AdvancedSearchFragment;
import com.solnevan.android.activity.findjobs.JobSectionListFragmentActivity;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.common.Recruit;
import com.solnevan.android.data.UserData;
import com.solnevan.android.managers.AdManager;
import com.solnevan.android.policy.SharePreferencePolicy;
import com.solnevan.android.utils.ImageUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import jobboard.JobBoardServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Banners on the search screen; images are fetched, but android-gif-drawable cannot decode them on this JVM. */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {
	/**
	 * Counts randomViewedBanner calls made for the current MainActivity's top banner list only.
	 */
	private final AtomicInteger picks = new AtomicInteger();

	@Before
	public void setUp() {
		TestSupport.setUp();
		Recruit.getInstance().setBannerLargeIsShowed(true);
		// Cleared so the large-banner test can assert that no overlay exists before it turns the
		// shown flag off.
		BannerLargeView.instance = null;
	}

	private static void idleFor(int ms) {
		// Advances the paused main looper's clock by ms and runs every task due within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Touch from y0 to y1 in 40 ms: a tap when equal, else a fling. */
	private static void swipe(View v, float y0, float y1) {
		// All three events share downTime t and arrive 0, 20 and 40 ms after it at x = 100. For
		// example, swipe(v, 600, 300) moves through 450 and lifts at 300, an upward move of 300
		// px.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, (y0 + y1) / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, y1, 0));
	}

	/** The list the activity's top banner picks from, reached by reflection; null without an activity. */
	private static Object topBanners(MainActivity a) {
		if (a == null) {
			return null;
		}
		try {
			// Follows the fragment tagged "search" to its bannerDelegated field, then to that
			// object's bannerList. The list object itself is returned, so the caller can compare
			// it by identity.
			Field delegated = AdvancedSearchFragment.class.getDeclaredField("bannerDelegated");
			delegated.setAccessible(true);
			Field list = BannerDelegated.class.getDeclaredField("bannerList");
			list.setAccessible(true);
			return list.get(delegated.get(a.getSupportFragmentManager().findFragmentByTag("search")));
		} catch (ReflectiveOperationException e) {
			// Wrapped in an unchecked exception so the overriding randomViewedBanner, which
			// declares no checked exceptions, can call this method.
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void topBannerShowsUnviewedBannerRotatesAndStopsWhilePaused() throws Exception {
		// A preset start date that the test later checks was left unchanged by the banner load.
		SharePreferencePolicy.getDefaultSharedPreferences().edit().putString("pref_start_datetime", "2020-01-02").commit();
		// With two section-A banners marked viewed, the picker must take an unviewed one, and the
		// first click opens that banner's tracked link.
		AdManager.getInstance().setBannerViewed("A-001", "A");
		AdManager.getInstance().setBannerViewed("A-003", "A");
		// Puts a counting subclass into AdManager's static instance field, so code that reads the
		// singleton through that field uses the override.
		Field field = AdManager.class.getDeclaredField("instance");
		field.setAccessible(true);
		field.set(null, new AdManager() {
			@Override
			public Map<String, Object> randomViewedBanner(List<Map<String, Object>> banners, String section) {
				// activities that earlier tests left running rotate their banners too: count this test's only
				if (banners == topBanners(MainActivity.getInstance())) {
					picks.incrementAndGet();
				}
				return super.randomViewedBanner(banners, section);
			}
		});
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity a = c.get();
		// a tap does nothing until the picked banner is set
		final View banner = a.findViewById(R.id.bannerView);
		// performClick returns true only when a click listener ran. The loop therefore keeps
		// clicking until a banner is set and its click has started an activity.
		assertTrue(TestSupport.idleUntil(() -> banner.performClick() && shadowOf(a).peekNextStartedActivity() != null));
		assertEquals("2020-01-02", SharePreferencePolicy.getDefaultSharedPreferences().getString("pref_start_datetime", ""));
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The expected URL is built with the same rlinkzCreator helper, so the assertion does not
		// depend on the helper's output format.
		assertEquals(ImageUtil.rlinkzCreator("APP", "A", "1", "https://www.example.com/part-time-tips"), browser.getDataString());

		// the click can land before the first image task books the rotation, so the clock moves on in steps
		assertTrue(TestSupport.idleUntil(() -> {
			idleFor(500);
			return picks.get() == 2;
		}));
		c.pause();
		// 20 s of paused time would be enough for rotations if pausing did not stop them.
		idleFor(20000);
		// a rotation would queue its pick on AsyncTask's serial executor before this
		AtomicInteger drained = new AtomicInteger();
		// The serial executor runs tasks in submission order. Once this counter task has run, any
		// pick queued before it has run too, so a picks count still at 2 shows that no rotation
		// happened while paused.
		AsyncTask.SERIAL_EXECUTOR.execute(drained::incrementAndGet);
		assertTrue(TestSupport.idleUntil(() -> drained.get() == 1));
		assertEquals(2, picks.get());
		c.resume();
		idleFor(10);
		// After resume, rotation must restart and produce a third pick.
		assertTrue(TestSupport.idleUntil(() -> picks.get() == 3));
	}

	@Test
	public void topBannerListLoadCutByPauseStartsAgainOnResume() {
		// AsyncTask's serial executor is held, so the list load is still pending when the screen pauses
		CountDownLatch hold = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// Runs setup's pending main-thread work, so the load is queued behind the blocked task
		// before the pause.
		shadowOf(Looper.getMainLooper()).idle();
		c.pause();
		// Released only after the pause, so the cut-off load finishes while the screen is paused.
		// The banner becoming clickable after resume shows that the load was started again.
		hold.countDown();
		c.resume();
		final MainActivity a = c.get();
		final View banner = a.findViewById(R.id.bannerView);
		assertTrue(TestSupport.idleUntil(() -> banner.performClick() && shadowOf(a).peekNextStartedActivity() != null));
	}

	@Test
	public void topBannerHidesOnFailureAndWithoutBanners() {
		// Calls setUp a second time to get the server handle that the @Before method discarded,
		// then stops the server so the banner request fails.
		JobBoardServer server = TestSupport.setUp();
		server.stop();
		MainActivity a;
		try {
			a = Robolectric.buildActivity(MainActivity.class).setup().get();
			final View banner = a.findViewById(R.id.bannerView);
			assertTrue(TestSupport.idleUntil(() -> banner.getVisibility() == View.GONE));
		} finally {
			JobBoardServer.ensureStarted();
		}
		// After the failed load, the start datetime equals today's date in yyyy-MM-dd form, in the
		// JVM's default time zone.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
				SharePreferencePolicy.getDefaultSharedPreferences().getString("pref_start_datetime", ""));
		final View banner = a.findViewById(R.id.bannerView);
		// Forced visible again so that a new BannerDelegated for section "N" must hide it by
		// itself.
		banner.setVisibility(View.VISIBLE);
		new BannerDelegated(a, "N");
		assertTrue(TestSupport.idleUntil(() -> banner.getVisibility() == View.GONE));
	}

	@Test
	public void largeBannerPicksUnviewedCountsDownAndDismisses() throws Exception {
		// crazy banners only: the recommended jobs' logos (an unreachable host) would share xUtils' loader
		JSONObject landing = new JSONObject(new Scanner(new URL(AppUrl.getUrl(101)).openStream()).useDelimiter("\\A").next());
		// Keeps only the CrazyBanners entry of the server's landing JSON.
		UserData.setLandingJson(new JSONObject().put("CrazyBanners", landing.get("CrazyBanners")).toString());
		// Marks Z-001 viewed in section Z, so the large banner must pick another Z banner, whose
		// link the later tap opens.
		AdManager.getInstance().setBannerViewed("Z-001", "Z");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity a = c.get();
		assertNull(BannerLargeView.instance);
		Recruit.getInstance().setBannerLargeIsShowed(false);
		// With the flag now false, pause and resume is what creates BannerLargeView.instance.
		c.pause().resume();
		BannerLargeView v = BannerLargeView.instance;
		assertTrue(v.canShow());
		// show() fetches the image; the decode after it needs android-gif-drawable's native library
		assertFalse(v.isShow());

		// what show() does once the image is decoded
		((ViewGroup) a.getWindow().getDecorView()).addView(v);
		Method timing = BannerLargeView.class.getDeclaredMethod("startTiming");
		timing.setAccessible(true);
		timing.invoke(v);
		// The close control is the first child of the view's second child. It is read before the
		// swipes so its visibility can be checked as the countdown runs.
		View close = ((ViewGroup) v.getChildAt(1)).getChildAt(0);
		// A fling within the first 3 s leaves the banner showing with close hidden. After 3 s more
		// it is cancelable with close visible, and the same fling then dismisses it.
		swipe(v, 600, 300);
		idleFor(500);
		assertTrue(v.isShow());
		assertEquals(View.INVISIBLE, close.getVisibility());
		idleFor(3000);
		assertTrue(v.cancelable());
		assertEquals(View.VISIBLE, close.getVisibility());
		swipe(v, 600, 300);
		idleFor(500);
		assertFalse(v.isShow());

		// A fresh view with no timing started. A tap, with equal start and end y, dismisses it and
		// opens the web screen with the tracked link in "Link".
		v = new BannerLargeView(a);
		((ViewGroup) a.getWindow().getDecorView()).addView(v);
		swipe(v, 300, 300);
		idleFor(500);
		assertFalse(v.isShow());
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(ImageUtil.rlinkzCreator("APP", "Z", "1", "https://www.example.com/summer-jobs"), web.getStringExtra("Link"));

		// With an empty landing JSON there are no crazy banners, so canShow is false.
		UserData.setLandingJson("{}");
		assertFalse(new BannerLargeView(a).canShow());
	}

	@Test
	public void bannerLinksAndLargeBannerResultOpenTheirScreens() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		AdvancedSearchFragment f = (AdvancedSearchFragment) a.getSupportFragmentManager().findFragmentByTag("search");
		// Each case pairs an InApp link key with the URL expected in the started screen's "Link"
		// extra. A null URL means a job list screen opened with jobCatId "PT".
		String[][] cases = { { "RecruitmentDay", AppUrl.getUrl(109) }, { "Article", AppUrl.getUrl(110) },
				{ "SalaryCheck", AppUrl.getUrl(111) }, { "JobListing:PT", null } };
		for (String[] k : cases) {
			Map<String, Object> banner = new HashMap<>();
			banner.put("Id", "A-9");
			banner.put("Link", "http://InApp:" + k[0]);
			// Three triggers per case: handleBanner, then activity results with OK and with
			// CANCELED. Exactly two started screens are read back and checked, and none may remain
			// after them.
			BannerManager.handleBanner(banner, a, "A");
			f.onActivityResult(19, Activity.RESULT_OK, new Intent().putExtra("Link", "http://InApp:" + k[0]));
			f.onActivityResult(19, Activity.RESULT_CANCELED, new Intent().putExtra("Link", "http://InApp:" + k[0]));
			for (int i = 0; i < 2; i++) {
				Intent started = shadowOf(a).getNextStartedActivity();
				if (k[1] != null) {
					assertEquals(k[1], started.getStringExtra("Link"));
				} else {
					assertEquals(JobSectionListFragmentActivity.class.getName(), started.getComponent().getClassName());
					assertEquals("PT", ((Map<?, ?>) started.getSerializableExtra("PARAMS")).get("jobCatId"));
				}
			}
			assertNull(shadowOf(a).getNextStartedActivity());
		}
		Map<String, Object> banner = new HashMap<>();
		banner.put("Id", "A-9");
		// A link with a space, used to check that both targets receive the identical tracked link.
		banner.put("Link", "https://example.com/a b");
		String rlink = ImageUtil.rlinkzCreator("APP", "B", "1", "https://example.com/a b");
		for (String target : new String[] { "ExternalBrowser", "InApp" }) {
			banner.put("Target", target);
			// ExternalBrowser then InApp. Two starts are read back: the CustomWebviewActivity
			// screen with the link, banner id and section, and a view intent whose data is the
			// same tracked link.
			BannerManager.handleBanner(banner, a, "B");
		}
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(CustomWebviewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(rlink, web.getStringExtra("Link"));
		assertEquals("A-9", web.getStringExtra("BANNER_ID"));
		assertEquals("B", web.getStringExtra("BANNER_SECTION"));
		assertEquals(rlink, shadowOf(a).getNextStartedActivity().getDataString());
	}
}
