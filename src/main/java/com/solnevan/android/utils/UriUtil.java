/*
 * Looks up a content URI's user-visible file name by asking its provider for the display-name
 * column. This is reached through the static Companion instance.
 */
package com.solnevan.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

public class UriUtil {
	public static final Companion Companion = new Companion();

	public static final class Companion {
		private Companion() {
		}

		/**
		 * The display name the content provider reports for uri, or null when it reports none.
		 */
		public String fileName(Context context, Uri uri) {
			// The projection asks only for DISPLAY_NAME. A null cursor means the provider could
			// not be queried.
			Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
			if (cursor == null) {
				return null;
			}
			try {
				if (cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					// getColumnIndex gives -1 when the provider left the column out.
					if (index >= 0) {
						return cursor.getString(index);
					}
				}
				return null;
			} finally {
				// The cursor is closed on every path, including the early returns.
				cursor.close();
			}
		}
	}
}
