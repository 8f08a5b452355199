/*
 * Robolectric tests of the landing screen's start-up paths: the first-run language picker, the
 * forced-update stop, and the fallback when the server cannot be reached. Each test reads its
 * outcome from the stored language, from the landing and background JSON in UserData, and from
 * whether TestSupport.waitForStart finds a MainActivity start.
 */
package com.solnevan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.solnevan.android.R;
import com.solnevan.android.TestSupport;
import com.solnevan.android.common.Recruit;
import com.solnevan.android.data.UserData;
import com.solnevan.android.utils.Language;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest {
	@Before
	public void setUp() {
		TestSupport.setUp();
	}

	@Test
	public void firstRunShowsPickerAndStoresPickedLanguage() {
		// The notification extras are checked to reach the MainActivity intent unchanged.
		Intent push = new Intent(RuntimeEnvironment.getApplication(), LandingActivity.class)
				.putExtra("k_is_from_myjobs_notification", true).putExtra("Page", "JobAlert").putExtra("Url", "http://x/y");
		LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, push).setup().get();
		assertTrue(landing.getApplication() instanceof Recruit);
		assertEquals(View.VISIBLE, landing.findViewById(R.id.landing_languageLayout).getVisibility());
		// An empty language string marks a first run, which is when the picker is visible.
		assertEquals("", Language.GetLanguageString(landing));

		landing.findViewById(R.id.landing_chinese).performClick();

		assertEquals("zh", Language.GetLanguageString(landing));
		Intent main = TestSupport.waitForStart(landing, MainActivity.class);
		assertTrue(main.getBooleanExtra("k_is_from_myjobs_notification", false));
		assertEquals("JobAlert", main.getStringExtra("Page"));
		assertEquals("http://x/y", main.getStringExtra("Url"));
		// After the hand-off, UserData holds both documents; each one is checked by a key it must
		// contain.
		assertTrue(UserData.getLandingJson().has("MainPageJobs"));
		assertTrue(UserData.getBackgroundJson().has("locList"));

		// A later run skips the picker.
		LandingActivity later = Robolectric.buildActivity(LandingActivity.class).setup().get();
		assertEquals(View.GONE, later.findViewById(R.id.landing_languageLayout).getVisibility());
		assertNotNull(TestSupport.waitForStart(later, MainActivity.class));
	}

	@Test
	public void forcedUpdateStopsOnItsDialog() {
		// The language is set first so the picker is skipped and only the version check decides
		// the flow.
		Language.switchLanguage(RuntimeEnvironment.getApplication(), new Locale("en"));
		String name = RuntimeEnvironment.getApplication().getPackageName();
		// Overwrites the installed version name with 0.9, so the version check sees an older
		// build.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(name).versionName = "0.9";
		LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();

		assertTrue(TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(landing.getString(R.string.common_update_title), shadowOf(dialog).getTitle().toString());
		// Not cancelable, so back or an outside tap cannot get past it.
		assertTrue(dialog.isShowing() && !shadowOf(dialog).isCancelable());
		// waitForStart returns null after its 15 s limit: the dialog blocks the hand-off, and no
		// landing data is stored.
		assertNull(TestSupport.waitForStart(landing, MainActivity.class));
		assertNull(UserData.getLandingJson());
	}

	@Test
	public void unreachableServerGoesStraightToMain() {
		Language.switchLanguage(RuntimeEnvironment.getApplication(), new Locale("en"));
		TestSupport.setUp().stop();
		try {
			LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
			assertNotNull(TestSupport.waitForStart(landing, MainActivity.class));
			assertNull(UserData.getLandingJson());
		} finally {
			TestSupport.setUp();
		}
	}
}
