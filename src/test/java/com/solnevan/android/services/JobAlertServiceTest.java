/*
 * Tests for JobAlertService. Creating the service counts new jobs for each saved alert, posts a
 * summary notification with id 0 and books the next alarm. setAlert reads the time and day flags
 * from the K_JOB_ALERT preferences and books the next matching trigger, or cancels the alarm when
 * no day is set. The days helper clears those preferences before writing, so each call fully
 * replaces the schedule. The run helper cancels earlier notifications so the wait cannot be
 * satisfied by an old one.
 */
package com.solnevan.android.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.SharedPreferences;

import com.lidroid.xutils.db.sqlite.Selector;
import com.solnevan.android.R;
import com.solnevan.android.TestSupport;
import com.solnevan.android.activity.jobalert.JobAlertFragment;
import com.solnevan.android.common.DB;
import com.solnevan.android.model.job.JobAlert;

import java.util.Calendar;
import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class JobAlertServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestSupport.setUp();
	}

	private void days(String time, int... days) {
		SharedPreferences.Editor e = app.getSharedPreferences("K_JOB_ALERT", 0).edit().clear().putString("k_jobAlert_time", time);
		for (int d : days) {
			// Day numbers index JobAlertFragment.DAYS; the alarm check below shows that 1 is
			// Monday.
			e.putBoolean(JobAlertFragment.DAYS[d], true);
		}
		e.commit();
	}

	/** The notification the next run of the service posts. */
	private Notification run() {
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		nm.cancelAll();
		Robolectric.buildService(JobAlertService.class).create();
		assertTrue(TestSupport.idleUntil(() -> shadowOf(nm).getNotification(0) != null));
		return shadowOf(nm).getNotification(0);
	}

	@Test
	public void notifiesCountsThenNoNewJobsAndBooksNextAlarm() throws Exception {
		// "Sales & Marketing" matches no job; cut at "&" it would match "Retail Sales Assistant"
		for (String k : new String[] { "Retail", "教練", "Sales & Marketing" }) {
			JobAlert a = new JobAlert();
			a.setKeyword(k);
			a.setJobFuncId("0");
			DB.getDb().saveOrUpdate(a);
		}
		days("08:30", 1);

		Notification n = run();
		// The summary reports 3 new jobs in total, with one line per keyword.
		assertEquals(app.getString(R.string.Total_New_Jobs_at_Job_Alert, 3), n.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
		assertEquals("0 " + app.getString(R.string.New_Jobs_at_Job_Alert) + " (Sales & Marketing)",
				n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());
		assertEquals("1 " + app.getString(R.string.New_Jobs_at_Job_Alert) + " (教練)",
				n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[1].toString());
		List<JobAlert> saved = DB.getDb().findAll(Selector.from(JobAlert.class));
		// The service records a last alert datetime on the saved alerts.
		assertNotNull(saved.get(0).getLastAlertDatetime());
		assertNotNull(saved.get(1).getLastAlertDatetime());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().getTriggerAtMs());
		assertEquals(Calendar.MONDAY, at.get(Calendar.DAY_OF_WEEK));

		// A second run right after reports no new jobs.
		assertEquals(app.getString(R.string.No_New_Jobs_at_Job_Alert), run().extras.getString(Notification.EXTRA_TEXT));
	}

	/** Today at h:m plus the given days, in ms. */
	private static long day(Calendar now, int h, int m, int plus) {
		// Works on a clone so now stays unchanged. Seconds and milliseconds are zeroed to match an
		// exact trigger time.
		Calendar c = (Calendar) now.clone();
		c.set(Calendar.HOUR_OF_DAY, h);
		c.set(Calendar.MINUTE, m);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DATE, plus);
		return c.getTimeInMillis();
	}

	@Test
	public void setAlertPicksTodayOrNextSelectedDayElseCancels() {
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		Calendar now = Calendar.getInstance();
		// DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting 1 gives the 0..6 DAYS index.
		int today = now.get(Calendar.DAY_OF_WEEK) - 1;
		days("23:59", today);
		JobAlertService.setAlert(app);
		long late = day(now, 23, 59, 0);
		// If 23:59 today has already passed, for example at 23:59:30, the same weekday next week
		// is expected.
		assertEquals(late < now.getTimeInMillis() ? day(now, 23, 59, 7) : late, alarms.peekNextScheduledAlarm().getTriggerAtMs());

		// Three days ahead wraps the week: on a Friday, index 5, this gives 1, Monday. Midnight
		// three days on is always later than now.
		days("00:00", (today + 3) % 7);
		JobAlertService.setAlert(app);
		assertEquals(day(now, 0, 0, 3), alarms.peekNextScheduledAlarm().getTriggerAtMs());

		// With no day set, setAlert leaves no alarm scheduled.
		days("08:30");
		JobAlertService.setAlert(app);
		assertNull(alarms.peekNextScheduledAlarm());
	}
}
