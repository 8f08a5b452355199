package com.solnevan.android.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solnevan.android.common.Recruit;

/**
 * Sends screen views, events and non-fatal errors to the app's tracker. Nothing is sent before the
 * application has created the tracker.
 */
public class GoogleAnalyticsUtil {

	/**
	 * An empty screen name falls back to the activity's class name.
	 */
	public static void SendScreenView(String screenName, Activity activity) {
		Tracker tracker = Recruit.getTracker();
		if (tracker == null) {
			return;
		}
		if (TextUtils.isEmpty(screenName) && activity != null) {
			screenName = activity.getClass().getSimpleName();
		}
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	public static void SendEvent(String category, String action) {
		SendEvent(category, action, null);
	}

	public static void SendEvent(String category, String action, String label) {
		Tracker tracker = Recruit.getTracker();
		if (tracker == null) {
			return;
		}
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory(category).setAction(action);
		if (label != null) {
			builder.setLabel(label);
		}
		tracker.send(builder.build());
	}

	public static void SendError(Thread thread, Throwable throwable) {
		Log.e("GoogleAnalyticsUtil", "Error on thread " + thread.getName(), throwable);
		Tracker tracker = Recruit.getTracker();
		if (tracker == null) {
			return;
		}
		tracker.send(new HitBuilders.ExceptionBuilder()
				.setDescription(thread.getName() + ": " + throwable)
				.setFatal(false)
				.build());
	}
}
