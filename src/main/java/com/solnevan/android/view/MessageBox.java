package com.solnevan.android.view;

import android.app.AlertDialog;
import android.content.Context;

import com.solnevan.android.R;

public class MessageBox {

	/**
	 * Shows the message in a dialog with an OK button that dismisses it.
	 */
	public static void showMessage(Context context, String message) {
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(context.getString(R.string.common_ok), null)
				.show();
	}
}
