package com.solnevan.android.common;

import android.app.Application;
import android.content.Context;

import cbo.util.ToastHelper;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.solnevan.android.R;

import org.xutils.x;

/**
 * The application: keeps the process-wide instance, the analytics tracker and the once-per-run
 * state of the large banner.
 */
public class Recruit extends Application {
	private static Recruit instance;
	private static Tracker tracker;

	// The large banner is shown at most once per run of the process.
	private boolean bannerLargeIsShowed = false;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		x.Ext.init(this);
		ToastHelper.init(this);
		tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId));
	}

	public static Context getContext() {
		return instance;
	}

	public static Recruit getInstance() {
		return instance;
	}

	public static Tracker getTracker() {
		return tracker;
	}

	public boolean getBannerLargeIsShowed() {
		return bannerLargeIsShowed;
	}

	public void setBannerLargeIsShowed(boolean bannerLargeIsShowed) {
		this.bannerLargeIsShowed = bannerLargeIsShowed;
	}
}
