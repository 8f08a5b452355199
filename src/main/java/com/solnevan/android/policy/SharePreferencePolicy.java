package com.solnevan.android.policy;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solnevan.android.common.Recruit;

/**
 * The app-wide default preferences, reachable without a context.
 */
public class SharePreferencePolicy {

	public static SharedPreferences getDefaultSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(Recruit.getContext());
	}
}
