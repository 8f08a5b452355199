/*
 * Runs a minimum-version check against URL 100 and tells a listener whether the app may go on.
 * checkAppVersion sends the installed version name, reads MinVersion and UpdateUrl from the answer
 * and compares them with compareVersions. It then either shows the update dialog and reports
 * false, or records the pass in checked and reports true. The shared instance holds that flag, so
 * every caller sees one passing result until reset clears it.
 */
package com.solnevan.android.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.solnevan.android.R;
import com.solnevan.android.utils.AppInfo;
import com.solnevan.android.utils.DialogUtil;
import com.solnevan.android.utils.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Asks the server for the minimum app version. A version below it gets a forced-update dialog and
 * canContinue false. Once a check has passed, later calls answer true at once until reset().
 */
public class AppVersionChecking {
	private static AppVersionChecking instance;
	/**
	 * Set only by a passing answer; a too-old version leaves it false, so the next call asks the
	 * server again.
	 */
	private boolean checked = false;

	public interface AppVersionCheckingListener {
		void onCheckingFinished(boolean canContinue);
	}

	public static synchronized AppVersionChecking getInstance() {
		if (instance == null) {
			instance = new AppVersionChecking();
		}
		return instance;
	}

	public void checkAppVersion(final Activity activity, final AppVersionCheckingListener listener) {
		// After a pass, answers at once with no request.
		if (checked) {
			notifyListener(listener, true);
			return;
		}
		final String versionName = AppInfo.getVersionName(activity);
		Map<String, String> params = new HashMap<String, String>();
		params.put("appVersion", versionName);
		HttpUtil.getInstance().httpGetString(AppUrl.getUrl(100), params, new HttpUtil.OnFinishListenerRunInActivity(activity) {
			@Override
			public void onFinish(String response) {
				String minVersion = null;
				String updateUrl = null;
				try {
					JSONObject json = new JSONObject(response);
					// isNull is true for both a JSON null and a missing key, and either means
					// there is no minimum, which passes.
					minVersion = json.isNull("MinVersion") ? null : json.getString("MinVersion");
					updateUrl = json.isNull("UpdateUrl") ? null : json.getString("UpdateUrl");
				} catch (Exception e) {
					// An unreadable answer does not stop the app.
					Log.w("AppVersionChecking", "Version answer unreadable: " + response);
				}
				// Only a strictly lower version blocks: version 1.2 against MinVersion 1.2.0
				// compares as 0 and passes.
				if (!TextUtils.isEmpty(minVersion) && compareVersions(versionName, minVersion) < 0) {
					showUpdateDialog(activity, updateUrl);
					notifyListener(listener, false);
				} else {
					checked = true;
					notifyListener(listener, true);
				}
			}
		}, new HttpUtil.OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				// A failed request lets the app go on; the next check asks again.
				Log.w("AppVersionChecking", "Version check failed", e);
				notifyListener(listener, true);
			}
		});
	}

	public void reset() {
		checked = false;
	}

	private static void notifyListener(AppVersionCheckingListener listener, boolean canContinue) {
		if (listener != null) {
			listener.onCheckingFinished(canContinue);
		}
	}

	/**
	 * The dialog cannot be cancelled with back. Its OK opens UpdateUrl in whatever app handles it,
	 * or does nothing when the answer gave no URL.
	 */
	private static void showUpdateDialog(final Activity activity, final String updateUrl) {
		AlertDialog dialog = DialogUtil.createErrorOKDialog(activity, activity.getString(R.string.common_update_title),
				activity.getString(R.string.common_update_message), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (TextUtils.isEmpty(updateUrl)) {
							return;
						}
						try {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)));
						} catch (ActivityNotFoundException e) {
							Log.w("AppVersionChecking", "No app opens " + updateUrl);
						}
					}
				});
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Compares dotted numeric versions part by part; a missing part counts as 0 ("1.2" equals
	 * "1.2.0"), and the non-digit characters of a part are ignored.
	 */
	static int compareVersions(String a, String b) {
		String[] pa = a == null ? new String[0] : a.trim().split("\\.");
		String[] pb = b == null ? new String[0] : b.trim().split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			long na = i < pa.length ? versionPart(pa[i]) : 0;
			long nb = i < pb.length ? versionPart(pb[i]) : 0;
			// For "1.2.9" against "1.10": 1 equals 1, then 2 is below 10, so the result is -1,
			// although plain string order would put "1.2.9" after "1.10".
			if (na != nb) {
				return na < nb ? -1 : 1;
			}
		}
		return 0;
	}

	private static long versionPart(String part) {
		// "3-beta" gives 3, and "rc" gives 0.
		String digits = part.replaceAll("[^0-9]", "");
		if (digits.isEmpty()) {
			return 0;
		}
		try {
			return Long.parseLong(digits);
		} catch (NumberFormatException e) {
			// A digit run too long for a long ranks above any part that parses.
			return Long.MAX_VALUE;
		}
	}
}
