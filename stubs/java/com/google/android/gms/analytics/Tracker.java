// Stand-in for the Google Analytics SDK's Tracker, which is not served: logs each hit with its screen name.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
	private final String trackingId;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	/** The analytics service would then report uncaught exceptions; the stand-in only logs the setting. */
	public void enableExceptionReporting(boolean enable) {
		Log.i(GoogleAnalytics.TAG, "exception reporting " + (enable ? "on" : "off"));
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
