package com.solnevan.android.data;

import android.text.TextUtils;

import com.solnevan.android.policy.SharePreferencePolicy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The landing and background JSON from the server, kept in the preferences across runs.
 */
public class UserData {
	private static final String K_LANDING_JSON = "pref_landing_json";
	private static final String K_BACKGROUND_JSON = "pref_background_json";

	public static void setLandingJson(String json) {
		save(K_LANDING_JSON, json);
	}

	/**
	 * Null when nothing is stored or it is not a JSON object.
	 */
	public static JSONObject getLandingJson() {
		return load(K_LANDING_JSON);
	}

	public static void setBackgroundJson(String json) {
		save(K_BACKGROUND_JSON, json);
	}

	public static JSONObject getBackgroundJson() {
		return load(K_BACKGROUND_JSON);
	}

	private static void save(String key, String json) {
		SharePreferencePolicy.getDefaultSharedPreferences().edit().putString(key, json).commit();
	}

	private static JSONObject load(String key) {
		String json = SharePreferencePolicy.getDefaultSharedPreferences().getString(key, null);
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			return null;
		}
	}
}
