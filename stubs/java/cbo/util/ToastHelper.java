// Stand-in for the cbo.util toast helper, which is not served: shows short toasts with the
// application context given to init(Context).
package cbo.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

public class ToastHelper {
	private static Context appContext;

	/** Called once by the Application before any toast is shown. */
	public static void init(Context context) {
		Context app = context.getApplicationContext();
		appContext = app != null ? app : context;
	}

	public static void MakeShortText(final String text) {
		final Context context = appContext;
		if (context == null) {
			Log.w("ToastHelper", "not initialised, toast dropped: " + text);
			return;
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
