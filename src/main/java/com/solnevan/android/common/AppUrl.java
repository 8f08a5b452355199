/*
 * Builds full server URLs from a numeric id: the server_url string resource, then the path chosen
 * for that id, then a lang query taken from the current language.
 */
package com.solnevan.android.common;

import android.content.Context;
import android.text.TextUtils;

import com.solnevan.android.R;
import com.solnevan.android.utils.Language;

/**
 * Server addresses by id. Every URL ends with an open query ("?lang=en" or "?lang=zh"), so callers
 * append more parameters with "&name=value".
 */
public class AppUrl {

	public static String getUrl(int id) {
		Context context = Recruit.getContext();
		String lang = Language.GetLanguageString(context);
		if (TextUtils.isEmpty(lang)) {
			// No language set means English.
			lang = "en";
		}
		// For example, getUrl(105) with language en gives server_url followed by
		// "/api/jobs/search?lang=en".
		return context.getString(R.string.server_url) + getPath(id) + "?lang=" + lang;
	}

	private static String getPath(int id) {
		switch (id) {
		case 100: return "/api/version";
		case 101: return "/api/landing";
		case 102: return "/api/background";
		case 103: return "/api/jobalert/count";
		case 104: return "/api/keywords";
		case 105: return "/api/jobs/search";
		case 106: return "/api/device/register";
		case 107: return "/api/banners";
		case 108: return "/api/job/detail";
		case 109: return "/pages/recruitment-day";
		case 110: return "/pages/article";
		case 111: return "/pages/salary-check";
		case 112: return "/r";
		case 119: return "/api/jobs/nearby";
		default:
			// An id that is not listed, such as 113, throws instead of returning a URL.
			throw new IllegalArgumentException("Unknown URL id: " + id);
		}
	}
}
