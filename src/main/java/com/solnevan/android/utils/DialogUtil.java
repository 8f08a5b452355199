/*
 * Builds alert dialogs with the app's OK, Yes/No and Settings/Cancel labels. The two shorter error
 * overloads forward to the four-argument one, filling null for the missing title and listener. The
 * error and warning builders hand back a dialog, while the location prompt shows itself. Its
 * Settings button launches the system location screen from whatever context the prompt was built
 * with.
 */
package com.solnevan.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.solnevan.android.R;

/**
 * Builds the app's common dialogs. The create methods do not show them; callers call show().
 */
public class DialogUtil {

	public static AlertDialog createErrorOKDialog(Context context, String msg) {
		// With no title and no listener, the result is an untitled dialog whose OK only closes it.
		return createErrorOKDialog(context, null, msg, null);
	}

	public static AlertDialog createErrorOKDialog(Context context, String title, String msg) {
		return createErrorOKDialog(context, title, msg, null);
	}

	/**
	 * A null or empty title leaves the dialog without one; a null listener just dismisses.
	 */
	public static AlertDialog createErrorOKDialog(Context context, String title, String msg,
			DialogInterface.OnClickListener okListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setMessage(msg)
				.setPositiveButton(context.getString(R.string.common_ok), okListener);
		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		return builder.create();
	}

	/**
	 * Yes runs the listener; No only dismisses.
	 */
	public static AlertDialog createWarningYesNoDialog(Context context, String msg,
			DialogInterface.OnClickListener yesListener) {
		// The warning icon is always set, unlike the error dialog, which has no icon.
		return new AlertDialog.Builder(context)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(msg)
				.setPositiveButton(context.getString(R.string.common_yes), yesListener)
				.setNegativeButton(context.getString(R.string.common_no), null)
				.create();
	}

	/**
	 * Shows a dialog whose positive button opens the system location settings.
	 */
	public static void showLocationSettingDialog(final Context context) {
		// Calling show() here needs a context that can host a window, such as an active activity.
		new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.common_location_title))
				.setMessage(context.getString(R.string.common_location_message))
				.setPositiveButton(context.getString(R.string.common_settings), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						// Starting an activity from a context that is not an activity requires
						// FLAG_ACTIVITY_NEW_TASK. An activity context keeps the settings screen in
						// its own task.
						if (!(context instanceof Activity)) {
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						}
						// If no installed activity handles the intent, startActivity throws. The
						// exception is logged, so the tap only closes the dialog.
						try {
							context.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Log.w("DialogUtil", "No location settings screen", e);
						}
					}
				})
				.setNegativeButton(context.getString(R.string.common_cancel), null)
				.show();
	}
}
