package com.solnevan.android.utils;

public class StringUtil {

	/**
	 * The text after the last dot of a file name ("cv.final.pdf" gives "pdf"), or "" when it has
	 * none.
	 */
	public static String getSuffix(String fileName) {
		if (fileName == null) {
			return "";
		}
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? "" : fileName.substring(dot + 1);
	}
}
