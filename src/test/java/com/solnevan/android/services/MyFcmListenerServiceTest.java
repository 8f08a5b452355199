/*
 * Robolectric tests for MyFcmListenerService, run against the in-process job-board server that
 * TestSupport.setUp returns. One test hands the service a new token and checks that it lands in
 * the default shared preferences and, decoded, in the server's registrations. The other delivers
 * push messages and inspects the notifications that the shadow NotificationManager recorded, along
 * with the intents they would launch. Each test gets a freshly created service from setUp.
 */
package com.solnevan.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;
import com.solnevan.android.TestSupport;
import com.solnevan.android.activity.LandingActivity;

import jobboard.JobBoardServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MyFcmListenerServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private JobBoardServer server;
	private MyFcmListenerService service;

	@Before
	public void setUp() {
		server = TestSupport.setUp();
		service = Robolectric.buildService(MyFcmListenerService.class).create().get();
	}

	@Test
	public void newTokenIsStoredAndRegistered() {
		// The registration's email field is the first account's name, so exactly one account is
		// added here.
		shadowOf(AccountManager.get(app)).addAccount(new Account("ann@example.com", "com.google"));
		service.onNewToken("tok-16");
		assertEquals("tok-16", PreferenceManager.getDefaultSharedPreferences(app).getString("DEVICE_TOKEN", null));
		// The expected text is the toString of the server's LinkedHashMap, so the field order must
		// follow the name order in JobBoardServer.register.
		String sent = "{deviceToken=tok-16, model=" + Build.MODEL + ", systemVersion=" + Build.VERSION.RELEASE
				+ ", systemName=Android, operationSystem=Android, email=ann@example.com, appVersion=1.0}";
		// The check is repeated through idleUntil rather than made once, since the registration
		// can reach the server after onNewToken returns.
		assertTrue(TestSupport.idleUntil(() -> server.registrations().toString().contains(sent)));
	}

	@Test
	public void pushOpensLandingWithPageAndUrlWhileTurnedOn() {
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// The first push has no Page and the second has no Url; putString stores those nulls as
		// they are.
		String[][] pushes = { { "Hello", null, "http://x/1" }, { "Hi", "News", null } };
		for (String[] push : pushes) {
			Bundle data = new Bundle();
			data.putString("Message", push[0]);
			data.putString("Page", push[1]);
			data.putString("Url", push[2]);
			service.onMessageReceived(new RemoteMessage(data));
		}
		// each notification opens its own push, the older one too
		for (String[] push : pushes) {
			Notification shown = notifications.getAllNotifications().stream()
					.filter(n -> push[0].equals(n.extras.getString(Notification.EXTRA_TEXT))).findFirst().get();
			Intent open = shadowOf(shown.contentIntent).getSavedIntent();
			assertEquals(LandingActivity.class.getName(), open.getComponent().getClassName());
			// A push without a Page is expected to open the "Notification" page.
			assertEquals(push[1] == null ? "Notification" : push[1], open.getStringExtra("Page"));
			assertEquals(push[2], open.getStringExtra("Url"));
		}
		// commit writes synchronously, so the next message already sees push notifications
		// switched off.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_is_push_notification", false).commit();
		service.onMessageReceived(new RemoteMessage(new Bundle()));
		// The empty message adds nothing, so only the two earlier pushes remain.
		assertEquals(2, notifications.size());
	}
}
