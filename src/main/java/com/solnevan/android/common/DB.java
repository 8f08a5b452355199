package com.solnevan.android.common;

import com.lidroid.xutils.DbUtils;

/**
 * The app's local database (job alerts), opened once per process.
 */
public class DB {
	private static final String DB_NAME = "solnevan.db";
	private static DbUtils db;

	public static synchronized DbUtils getDb() {
		if (db == null) {
			db = DbUtils.create(Recruit.getContext(), DB_NAME);
		}
		return db;
	}
}
