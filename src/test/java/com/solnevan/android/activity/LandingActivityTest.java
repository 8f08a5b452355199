package com.solnevan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.solnevan.android.R;
import com.solnevan.android.TestSupport;
import com.solnevan.android.common.Recruit;
import com.solnevan.android.utils.Language;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest {
	@Before
	public void setUp() {
		TestSupport.setUp();
	}

	@Test
	public void firstRunShowsPickerAndStoresPickedLanguage() {
		LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
		assertTrue(landing.getApplication() instanceof Recruit);
		assertEquals(View.VISIBLE, landing.findViewById(R.id.landing_languageLayout).getVisibility());
		assertEquals("", Language.GetLanguageString(landing));

		landing.findViewById(R.id.landing_chinese).performClick();

		assertEquals("zh", Language.GetLanguageString(landing));
		assertNotNull(TestSupport.waitForStart(landing, MainActivity.class));
	}
}
