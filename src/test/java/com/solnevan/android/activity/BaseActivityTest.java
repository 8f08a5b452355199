/*
 * Robolectric tests of behaviour shared by the app's screens: the saved language choice, the
 * network-error dialog and the home button. CustomWebviewActivity stands in as the concrete
 * BaseActivity.
 */
package com.solnevan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.solnevan.android.R;
import com.solnevan.android.TestSupport;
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
public class BaseActivityTest {
	@Before
	public void setUp() {
		TestSupport.setUp();
	}

	private BaseActivity screen() {
		// Each call builds and fully sets up a new instance.
		return Robolectric.buildActivity(CustomWebviewActivity.class).setup().get();
	}

	@Test
	public void savedLanguageReachesNextScreen() {
		Language.switchLanguage(RuntimeEnvironment.getApplication(), new Locale("zh"));
		// With the qualifiers back on English, the Chinese text can only come from the language
		// saved by switchLanguage.
		RuntimeEnvironment.setQualifiers("en"); // as in a new process
		assertEquals("兼職搜尋", screen().getString(R.string.main_tab_search));
	}

	@Test
	public void networkErrorOkAndHomeFinishTheScreen() {
		BaseActivity screen = screen();
		// With false, OK only closes the dialog; with true, it also finishes the screen.
		screen.showNetworkError(false);
		clickOk();
		assertFalse(screen.isFinishing());
		screen.showNetworkError(true);
		clickOk();
		assertTrue(screen.isFinishing());

		BaseActivity other = screen();
		shadowOf(other).clickMenuItem(android.R.id.home);
		assertTrue(other.isFinishing());
	}

	private static void clickOk() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs work the click posted on the main looper before the caller asserts.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
