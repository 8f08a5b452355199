package com.solnevan.android.activity.advancedsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.solnevan.android.R;
import com.solnevan.android.TestSupport;
import com.solnevan.android.activity.CustomWebviewActivity;
import com.solnevan.android.activity.MainActivity;
import com.solnevan.android.activity.findjobs.JobDetailActivity;
import com.solnevan.android.activity.findjobs.JobSectionListFragmentActivity;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.common.Recruit;
import com.solnevan.android.data.UserData;
import com.solnevan.android.model.job.Job;
import com.solnevan.android.utils.HttpUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdvancedSearchFragmentTest {
	private MainActivity main;
	/**
	 * Kept so tests can read the expected jobs and news, and so one test can alter it.
	 */
	private JSONObject landing;

	@Before
	public void setUp() {
		TestSupport.setUp();
		// Both documents go into UserData before MainActivity is built.
		UserData.setLandingJson(get(AppUrl.getUrl(101)));
		UserData.setBackgroundJson(get(AppUrl.getUrl(102)));
		landing = UserData.getLandingJson();
		Recruit.getInstance().setBannerLargeIsShowed(true);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static String get(String url) {
		// A one-element array lets the anonymous listener hand the response back. get idles until
		// the response arrives and returns null if the 15 s limit passes first.
		final String[] answer = new String[1];
		HttpUtil.getInstance().httpGetString(url, null, new HttpUtil.OnFinishListener() {
			@Override
			public void onFinish(String response) {
				answer[0] = response;
			}
		}, null);
		TestSupport.idleUntil(() -> answer[0] != null);
		return answer[0];
	}

	/**
	 * Fetches the endpoint with an extra query appended and returns one field of each object in
	 * the named array, for example each Keyword in Keywords.
	 */
	private static List<String> serverColumn(int id, String query, String array, String key) throws Exception {
		return column(new JSONObject(get(AppUrl.getUrl(id) + query)).getJSONArray(array), key);
	}

	private static List<String> column(JSONArray array, String key) throws Exception {
		List<String> values = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			values.add(array.getJSONObject(i).getString(key));
		}
		return values;
	}

	/**
	 * Fails with the activity's simple name when no start was recorded; otherwise builds the
	 * activity from the real intent, extras included.
	 */
	private static <T extends Activity> T open(Activity from, Class<T> type) {
		Intent intent = TestSupport.waitForStart(from, type);
		assertNotNull(type.getSimpleName(), intent);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The rows of the adapter (job rows by title), once it is set. */
	private static List<String> items(final Activity activity, final int id) {
		// The adapter may be set only after setup, so this idles until it is non-null.
		TestSupport.idleUntil(() -> ((AdapterView<?>) activity.findViewById(id)).getAdapter() != null);
		ListAdapter adapter = (ListAdapter) ((AdapterView<?>) activity.findViewById(id)).getAdapter();
		List<String> items = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			items.add(item instanceof RecommendedJob ? ((RecommendedJob) item).getTitle() : item.toString());
		}
		return items;
	}

	/**
	 * Passes no row view and uses the position as the row id.
	 */
	private static void click(Activity activity, int id, int position) {
		((AdapterView<?>) activity.findViewById(id)).performItemClick(null, position, position);
	}

	private static String params(Activity list) {
		// A TreeMap lists keys alphabetically, which gives a stable string such as {jobCatId=PT,
		// keyword=Assistant, searchPath=A}.
		return new TreeMap<>((Map<?, ?>) list.getIntent().getSerializableExtra("PARAMS")).toString();
	}

	@Test
	public void typingShowsServerSuggestions() throws Exception {
		AutoCompleteTextView box = main.findViewById(R.id.parttime_search_keywordEdt);
		// "Sales & #1" matches no title; cut at "&" or "#" it would match "Retail Sales Assistant"
		for (String typed : new String[] { "教練", "Sales & #1" }) {
			// Remembers the current adapter so the loop can wait for the one built for this text.
			ListAdapter before = box.getAdapter();
			box.setText(typed);
			TestSupport.idleUntil(() -> box.getAdapter() != before);
			List<String> shown = new ArrayList<>();
			for (int i = 0; i < box.getAdapter().getCount(); i++) {
				shown.add(box.getAdapter().getItem(i).toString());
			}
			// Expected suggestions come from the server with the text URL-encoded, so & and #
			// reach it as part of the word.
			assertEquals(serverColumn(104, "&word=" + URLEncoder.encode(typed, "UTF-8"), "Keywords", "Keyword"), shown);
		}
	}

	@Test
	public void keywordSearchListsJobsAndOpensDetails() throws Exception {
		AutoCompleteTextView box = main.findViewById(R.id.parttime_search_keywordEdt);
		// An empty keyword and a one-letter keyword each give their own toast, and neither starts
		// an activity.
		main.findViewById(R.id.parttime_search_button).performClick();
		assertEquals(main.getString(R.string.PleaseEnterKeyword), ShadowToast.getTextOfLatestToast());
		box.setText("a");
		main.findViewById(R.id.parttime_search_searchBtn).performClick();
		assertEquals(main.getString(R.string.Please_Input_At_Least_2_Characters_for_Keyword), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		box.setText("Assistant");
		// This time the search is submitted from the keyboard's search action.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		JobSectionListFragmentActivity list = open(main, JobSectionListFragmentActivity.class);
		assertEquals("{jobCatId=PT, keyword=Assistant, searchPath=A}", params(list));
		List<String> titles = serverColumn(105, "&keyword=Assistant&jobCatId=PT", "Jobs", "Title");
		assertEquals(titles, items(list, R.id.jobList_listView));

		// Position 1 is the second job, so the detail shows titles.get(1) and a position of 2 /
		// the list size.
		click(list, R.id.jobList_listView, 1);
		final JobDetailActivity detail = open(list, JobDetailActivity.class);
		TestSupport.idleUntil(() -> ((TextView) detail.findViewById(R.id.jobDetail_title)).length() > 0);
		assertEquals(titles.get(1), ((TextView) detail.findViewById(R.id.jobDetail_title)).getText().toString());
		assertEquals("2 / " + titles.size(), ((TextView) detail.findViewById(R.id.jobDetail_position)).getText().toString());
	}

	@Test
	public void eachAreaListsItsLocationsAndALocationListsItsJobs() throws Exception {
		main.findViewById(R.id.parttime_search_location_search).performClick();
		AreaSelectorActivity areas = open(main, AreaSelectorActivity.class);
		// Row i of the areas list must open the locations stored under keys[i].
		String[] keys = { "HKILocList", "KWLocList", "NTLocList" };
		LocationSelectorActivity locations = null;
		for (int i = 0; i < keys.length; i++) {
			click(areas, R.id.listView, i);
			locations = open(areas, LocationSelectorActivity.class);
			assertEquals(column(UserData.getBackgroundJson().getJSONObject(keys[i]).getJSONArray("Locations"), "Value"),
					items(locations, R.id.listView));
		}
		// locations is the last one opened, for NTLocList; its row 3 carries NT-04 into the search
		// params.
		click(locations, R.id.listView, 3);
		JobSectionListFragmentActivity list = open(locations, JobSectionListFragmentActivity.class);
		assertEquals("{jobCatId=PT, location=NT-04, searchPath=A}", params(list));
		assertEquals(serverColumn(105, "&location=NT-04&jobCatId=PT", "Jobs", "Title"), items(list, R.id.jobList_listView));

		// an area that the background JSON has no list for opens nothing
		JSONObject background = UserData.getBackgroundJson();
		// The areas screen is still open from above; the changed JSON is stored again before its
		// third row is clicked.
		background.remove("NTLocList");
		UserData.setBackgroundJson(background.toString());
		click(areas, R.id.listView, 2);
		assertNull(shadowOf(areas).getNextStartedActivity());
	}

	@Test
	public void jobsNearbyNeedsPermissionAndFix() {
		View nearby = main.findViewById(R.id.parttime_search_jobs_nearby);
		// Without the location permission, the click only shows the permission message.
		nearby.performClick();
		assertEquals(main.getString(R.string.common_location_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		nearby.performClick();
		// With permission but no fix, the click shows an error and starts nothing.
		assertEquals(main.getString(R.string.CannotGetCurrentLocation), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(main).getNextStartedActivity());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(22.28);
		fix.setLongitude(114.16);
		ShadowLocationManager manager = shadowOf((LocationManager) main.getApplication().getSystemService(Context.LOCATION_SERVICE));
		manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The fix at 22.28, 114.16 comes back as lat and lng in the search params.
		manager.simulateLocation(fix);
		nearby.performClick();
		JobSectionListFragmentActivity list = open(main, JobSectionListFragmentActivity.class);
		assertEquals("{jobCatId=PT, lat=22.28, lng=114.16, searchPath=A}", params(list));
	}

	/** The titles of the rows, checking that only the last one hides its divider. */
	private static List<String> rows(Activity activity, int layout, int title, int divider) {
		LinearLayout rows = activity.findViewById(layout);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			// A divider must be GONE exactly when its row is last; with 3 rows, only row 2 hides
			// it.
			assertEquals(i == rows.getChildCount() - 1, row.findViewById(divider).getVisibility() == View.GONE);
			titles.add(((TextView) row.findViewById(title)).getText().toString());
		}
		return titles;
	}

	@Test
	public void recommendedJobsAndHotActivitiesComeFromLandingJson() throws Exception {
		JSONArray jobs = landing.getJSONArray("MainPageJobs");
		JSONArray news = landing.getJSONArray("MainPageNewsList");
		assertEquals(column(jobs, "Title"), rows(main, R.id.partTimeSearch_recommended_jobs_linearLayout,
				R.id.recommended_jobs_item_title, R.id.recommended_jobs_item_divider));
		assertEquals(column(news, "Description"), rows(main, R.id.partTimeSearch_hot_activity_linearLayout,
				R.id.hot_activity_item_title, R.id.hot_activity_item_divider));

		((LinearLayout) main.findViewById(R.id.partTimeSearch_recommended_jobs_linearLayout)).getChildAt(2).performClick();
		Intent detail = TestSupport.waitForStart(main, JobDetailActivity.class);
		assertEquals(column(jobs, "JobOrder"), detail.getStringArrayListExtra("job_list"));
		assertEquals(jobs.getJSONObject(2).getString("JobOrder"), ((Job) detail.getSerializableExtra("job")).getID());
		assertEquals(2, detail.getIntExtra("current_job", -1));
		assertEquals(jobs.length(), detail.getIntExtra("total_size", -1));

		((LinearLayout) main.findViewById(R.id.partTimeSearch_hot_activity_linearLayout)).getChildAt(0).performClick();
		assertEquals(news.getJSONObject(0).getString("Url"),
				TestSupport.waitForStart(main, CustomWebviewActivity.class).getStringExtra("Link"));
	}

	@Test
	public void emptyNewsHidesSectionAndBrokenNewsRemovesIt() throws Exception {
		// An empty array leaves the section INVISIBLE; a value that is not an array makes it GONE.
		for (Object news : new Object[] { new JSONArray(), "broken" }) {
			// put alters the shared landing object, and a new MainActivity is built each round so
			// it reads the newly stored JSON.
			UserData.setLandingJson(landing.put("MainPageNewsList", news).toString());
			MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
			assertEquals(news instanceof JSONArray ? View.INVISIBLE : View.GONE,
					screen.findViewById(R.id.partTimeSearch_hot_activity_layout).getVisibility());
		}
	}
}
