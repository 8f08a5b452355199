package com.solnevan.android.common;

/**
 * Which product this build is. This build is the part-time job flavor.
 */
public class Flavor {
	private static final String RECRUIT = "recruit";
	private static final String PART_TIME = "partTime";

	private static final String FLAVOR = PART_TIME;

	public static boolean isRecruit() {
		return RECRUIT.equals(FLAVOR);
	}

	public static boolean isPartTime() {
		return PART_TIME.equals(FLAVOR);
	}
}
