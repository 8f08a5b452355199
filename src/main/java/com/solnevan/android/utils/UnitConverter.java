package com.solnevan.android.utils;

import android.content.Context;

public class UnitConverter {

	/**
	 * dp to pixels, rounded: 50dp at density 2 gives 100.
	 */
	public static int dip2px(Context context, float dpValue) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * density + 0.5f);
	}
}
