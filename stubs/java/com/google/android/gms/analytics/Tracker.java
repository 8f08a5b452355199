// Stand-in for the Google Analytics SDK's Tracker, which is not served: logs each hit with its screen name.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
	/** The tracker that reports uncaught exceptions, set by enableExceptionReporting(true). */
	private static volatile Tracker exceptionTracker;
	private static boolean handlerInstalled;

	private final String trackingId;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	/** When enabled, an uncaught exception is sent as a fatal exception hit before the previous handler runs. */
	public void enableExceptionReporting(boolean enable) {
		synchronized (Tracker.class) {
			if (enable) {
				exceptionTracker = this;
				if (!handlerInstalled) {
					handlerInstalled = true;
					final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
					Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
						@Override
						public void uncaughtException(Thread thread, Throwable e) {
							Tracker tracker = exceptionTracker;
							if (tracker != null) {
								tracker.send(new HitBuilders.ExceptionBuilder()
										.setDescription(thread.getName() + ": " + e).setFatal(true).build());
							}
							if (previous != null) {
								previous.uncaughtException(thread, e);
							}
						}
					});
				}
			} else if (exceptionTracker == this) {
				exceptionTracker = null;
			}
		}
	}

	/** The screen name sent with every later hit. */
	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Map<String, String> params = new TreeMap<String, String>(hit);
		params.put("&tid", trackingId);
		if (screenName != null) {
			params.put("&cd", screenName);
		}
		Log.i(GoogleAnalytics.TAG, "hit " + params);
	}
}
