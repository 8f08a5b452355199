/*
 * Tests for the job alert list that MainActivity shows, its add and edit screen, and the time and
 * day editor behind the on/off switch. Alerts are written straight into DB before start builds
 * MainActivity, so each test begins from a known list. Helpers read rows through the adapter, tap
 * row 0 and pick action-sheet items, and pass child screens' results back with receiveResult,
 * because Robolectric does not return them by itself. setUp stores the server's landing JSON and
 * marks the large banner as shown.
 */
package com.solnevan.android.activity.jobalert;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.lidroid.xutils.db.sqlite.Selector;
import com.solnevan.android.R;
import com.solnevan.android.TestSupport;
import com.solnevan.android.activity.MainActivity;
import com.solnevan.android.activity.findjobs.JobSectionListActivity;
import com.solnevan.android.common.*;
import com.solnevan.android.data.UserData;
import com.solnevan.android.model.job.JobAlert;

import java.net.URL;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class JobAlertFragmentTest {
	/**
	 * Set by start and replaced on each call, so a second start re-reads the saved alerts and
	 * preferences.
	 */
	private MainActivity main;
	/**
	 * Kept by edit so the schedule test can read the alarm booked through the editor's
	 * AlarmManager.
	 */
	private JobAlertTimeEditActivity editor;

	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
		Recruit.getInstance().setBannerLargeIsShowed(true);
		// Stores the landing JSON fetched from the local server; previewThenDelete later
		// overwrites it with an empty string.
		UserData.setLandingJson(new String(new URL(AppUrl.getUrl(101)).openStream().readAllBytes(), "UTF-8"));
	}

	private static JobAlert alert(String keyword) throws Exception {
		JobAlert a = new JobAlert();
		a.setKeyword(keyword);
		a.setJobFuncId("0");
		a.setCreatedDatetime(keyword);
		DB.getDb().saveOrUpdate(a);
		return a;
	}

	private void start(String... keywords) throws Exception {
		for (String k : keywords) {
			alert(k);
		}
		main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("k_is_from_myjobs_notification", true)).setup().get();
	}

	private <T extends View> T view(int id) {
		return main.findViewById(id);
	}

	private View row(int i) {
		ListView list = view(R.id.listView);
		// Asks the adapter for a fresh row view instead of an on-screen child, so rows can be read
		// without a layout pass.
		return list.getAdapter().getView(i, null, list);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private String label() {
		return ((TextView) view(R.id.daysTextView)).getText().toString();
	}

	private static boolean isNew(View row) {
		return row.findViewById(R.id.jobAlertItem_icon).getVisibility() == View.VISIBLE;
	}

	private static List<JobAlert> saved() throws Exception {
		return DB.getDb().findAll(Selector.from(JobAlert.class));
	}

	private static String dialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Taps list row 0 and picks an item of its action sheet. */
	private void act(int item) {
		((ListView) view(R.id.listView)).performItemClick(null, 0, 0);
		// Clicks an item in the latest dialog, which is the action sheet opened by the row tap.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** Saves keyword on the add/edit screen opened by request and hands its result to the list. */
	private void save(Intent request, String keyword) {
		JobAlertSearchItemActivity s = Robolectric.buildActivity(JobAlertSearchItemActivity.class, request).setup().get();
		((EditText) s.findViewById(R.id.keywordEdt)).setText(keyword);
		s.onClickSave(null);
		// Robolectric does not deliver the child's result, so the code code and data are handed
		// back to main by hand.
		shadowOf(main).receiveResult(request, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
	}

	private Intent add() {
		shadowOf(main).clickMenuItem(R.id.action_add);
		// Returns the intent of the add screen the menu item started, for save to build that
		// screen from.
		return TestSupport.waitForStart(main, JobAlertSearchItemActivity.class);
	}

	@Test
	public void listsNewestFirstWithCountsAndRefusesSixth() throws Exception {
		JobAlert seen = alert("Cashier");
		// A preview date far ahead keeps this alert's new icon hidden.
		seen.setLastPreviewDatetime("2099-01-01 00:00:00");
		DB.getDb().saveOrUpdate(seen);
		// With Cashier saved first, these four bring the total to five. Retail, saved last, is
		// expected on top and Cashier in row 4.
		start("Barista", "Tutor", "Promoter", "Retail");

		assertTrue(TestSupport.idleUntil(() -> isNew(row(0))));
		assertEquals("Retail", text(row(0), R.id.title));
		assertEquals("Cashier", text(row(4), R.id.title));
		assertFalse(isNew(row(4)));

		// A sixth alert is refused with a toast naming the limit of 5, and no screen is started.
		shadowOf(main).clickMenuItem(R.id.action_add);
		assertEquals(main.getString(R.string.Only_Alert_is_Allowed_Please_Delete_or_Reuse_Existing_Record, 5),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}

	@Test
	public void addsEditsAndRefusesDuplicate() throws Exception {
		start();
		assertEquals(View.VISIBLE, view(R.id.emptyText).getVisibility());
		assertEquals(View.GONE, view(R.id.listView).getVisibility());

		// The first save stores the keyword with job function "0" and swaps the empty text for the
		// list.
		save(add(), "Cashier");
		assertEquals("Cashier", saved().get(0).getKeyword());
		assertEquals("0", saved().get(0).getJobFuncId());
		assertEquals(View.VISIBLE, view(R.id.listView).getVisibility());
		assertEquals("Cashier", text(row(0), R.id.title));

		// Saving an existing keyword shows the "exists" dialog and keeps a single record.
		save(add(), "Cashier");
		assertEquals(main.getString(R.string.job_alert_exist), dialog());
		assertEquals(1, saved().size());

		// Action item 1 opens the edit screen; saving edits the one record in place instead of
		// adding a new one.
		act(1);
		save(TestSupport.waitForStart(main, JobAlertSearchItemActivity.class), "Retail");
		assertEquals(1, saved().size());
		assertEquals("Retail", saved().get(0).getKeyword());
		assertEquals("Retail", text(row(0), R.id.title));
	}

	@Test
	public void searchItemRules() {
		// An empty keyword is accepted while a location is set, so the first save shows no dialog
		// and returns the location.
		HashMap<String, String> map = new HashMap<>();
		map.put("KEYWORD", "");
		map.put("LOCATION_ID", "HKI-01");
		map.put("LOCATION_NAME", "Central");
		JobAlertSearchItemActivity s = Robolectric.buildActivity(JobAlertSearchItemActivity.class,
				new Intent().putExtra("ALERT_MAP", map)).setup().get();
		EditText keyword = s.findViewById(R.id.keywordEdt);
		assertEquals("Central", text(s.getWindow().getDecorView(), R.id.categoryName));
		s.onClickSave(null);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("HKI-01", shadowOf(s).getResultIntent().getStringExtra("LOCATION_ID"));
		assertEquals("Central", shadowOf(s).getResultIntent().getStringExtra("LOCATION_NAME"));

		// Reset puts the label back to "Location". Save then requires a keyword or location, then
		// a keyword of at least 2 characters. Once "ab" passes, the location falls back to id "0"
		// and the "all" name.
		s.onClickReset(null);
		assertEquals(s.getString(R.string.Location), text(s.getWindow().getDecorView(), R.id.categoryName));
		s.onClickSave(null);
		assertEquals(s.getString(R.string.PleaseEnterKeywordAndLocation), dialog());
		keyword.setText("a");
		s.onClickSave(null);
		assertEquals(s.getString(R.string.Please_Input_At_Least_2_Characters_for_Keyword), dialog());
		keyword.setText("ab");
		s.onClickSave(null);
		Intent r = shadowOf(s).getResultIntent();
		assertEquals("ab", r.getStringExtra("KEYWORD"));
		assertEquals("0", r.getStringExtra("LOCATION_ID"));
		assertEquals(s.getString(R.string.all), r.getStringExtra("LOCATION_NAME"));
	}

	@Test
	public void previewThenDelete() throws Exception {
		// the counts show without a saved landing JSON too
		UserData.setLandingJson("");
		start("Retail");
		assertTrue(TestSupport.idleUntil(() -> isNew(row(0))));
		// Action item 0 previews the alert as a keyword search, and the job list for "Retail"
		// loads 2 jobs.
		act(0);
		Intent preview = TestSupport.waitForStart(main, JobSectionListActivity.class);
		assertEquals("Retail", ((Map<?, ?>) preview.getSerializableExtra("PARAMS")).get("keyword"));
		ListView jobs = Robolectric.buildActivity(JobSectionListActivity.class, preview).setup().get()
				.findViewById(R.id.jobList_listView);
		assertTrue(TestSupport.idleUntil(() -> jobs.getAdapter() != null && jobs.getAdapter().getCount() == 2));
		// Even a canceled preview result stores a last preview datetime and clears the new icon.
		shadowOf(main).receiveResult(preview, Activity.RESULT_CANCELED, null);
		assertNotNull(saved().get(0).getLastPreviewDatetime());
		assertFalse(isNew(row(0)));

		// Action item 2 asks for confirmation. Once confirmed and the looper has run, no record
		// remains and the empty text returns.
		act(2);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.confirmToDelete), dialog());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(saved().isEmpty());
		assertEquals(View.VISIBLE, view(R.id.emptyText).getVisibility());
		assertEquals(View.GONE, view(R.id.listView).getVisibility());
	}

	/** Saves 07:05 and the given days in the time editor and answers the day label. */
	private String edit(boolean... days) {
		view(R.id.timeBtn).performClick();
		Intent request = TestSupport.waitForStart(main, JobAlertTimeEditActivity.class);
		editor = Robolectric.buildActivity(JobAlertTimeEditActivity.class, request).setup().get();
		TimePicker picker = editor.findViewById(R.id.timeEdit_timePicker);
		picker.setHour(7);
		picker.setMinute(5);
		ViewGroup boxes = editor.findViewById(R.id.timeEdit_daysLayout);
		// The seven boxes run Sunday to Saturday: indices 0 and 6 give Weekend, and 1 and 3 give
		// "Mon Wed". Fewer than seven values would overrun days.
		for (int d = 0; d < 7; d++) {
			((CheckBox) boxes.getChildAt(d)).setChecked(days[d]);
		}
		editor.findViewById(R.id.timeEdit_saveBtn).performClick();
		// The editor returns no data, only a result code, and the list re-reads the saved time and
		// days.
		shadowOf(main).receiveResult(request, shadowOf(editor).getResultCode(), null);
		return label();
	}

	@Test
	public void switchAndTimeEditorSchedule() throws Exception {
		start();
		SharedPreferences sp = main.getSharedPreferences("K_JOB_ALERT", 0);
		ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
		Switch onOff = view(R.id.jobAlert_switch);
		// Switching on selects every day, shows EveryDay and books an alarm. Switching off clears
		// the days, hides the label and leaves no alarm.
		onOff.performClick();
		assertTrue(sp.getBoolean("WEDNESDAY", false));
		assertEquals(main.getString(R.string.EveryDay), label());
		assertNotNull(alarms.peekNextScheduledAlarm());
		onOff.performClick();
		assertFalse(sp.getBoolean("WEDNESDAY", true));
		assertEquals(View.GONE, view(R.id.daysTextView).getVisibility());
		assertNull(alarms.peekNextScheduledAlarm());

		onOff.performClick();
		assertEquals(main.getString(R.string.Weekend), edit(true, false, false, false, false, false, true));
		assertEquals("07:05", sp.getString("k_jobAlert_time", null));
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(shadowOf(editor.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().getTriggerAtMs());
		assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(5, at.get(Calendar.MINUTE));
		// The alarm for 07:05 on the weekend must fall on a Saturday or Sunday.
		assertTrue(at.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || at.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
		assertEquals(main.getString(R.string.Workday), edit(false, true, true, true, true, true, false));
		assertEquals("Mon Wed", edit(false, true, false, true, false, false, false));

		// A rebuilt MainActivity shows the saved "Mon Wed" label.
		start();
		assertEquals("Mon Wed", label());
		assertFalse(sp.getBoolean("SUNDAY", true));
		// Saving with no day checked gives an empty label and turns the switch off.
		assertEquals("", edit(false, false, false, false, false, false, false));
		assertFalse(((Switch) view(R.id.jobAlert_switch)).isChecked());
	}
}
