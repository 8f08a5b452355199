package com.solnevan.android.utils;

import com.solnevan.android.common.AppUrl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ImageUtil {

	/**
	 * The server's tracking redirect (URL 112) for a banner link: it records source, section and
	 * position, then redirects to the target.
	 */
	public static String rlinkzCreator(String source, String section, String position, String link) {
		return AppUrl.getUrl(112)
				+ "&source=" + encode(source)
				+ "&section=" + encode(section)
				+ "&position=" + encode(position)
				+ "&target=" + encode(link);
	}

	private static String encode(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
