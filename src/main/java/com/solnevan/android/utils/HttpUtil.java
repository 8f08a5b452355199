package com.solnevan.android.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plain HTTP over HttpURLConnection. Asynchronous requests run on a small pool and answer on the
 * main thread. Parameter values are sent as given: callers encode what needs it.
 */
public class HttpUtil {
	private static final int TIMEOUT_MS = 15000;
	private static final Pattern NON_ASCII = Pattern.compile("[^\\x00-\\x7F]+");
	private static HttpUtil instance;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "HttpUtil");
			// Pending requests never keep the process alive.
			thread.setDaemon(true);
			return thread;
		}
	});

	public static synchronized HttpUtil getInstance() {
		if (instance == null) {
			instance = new HttpUtil();
		}
		return instance;
	}

	public static abstract class OnFinishListener {
		public abstract void onFinish(String response);

		/** Runs the delivery on the main thread. */
		void deliver(Runnable delivery) {
			getInstance().mainHandler.post(delivery);
		}
	}

	/**
	 * Delivers through the activity's UI thread, and not at all once the activity is finishing.
	 */
	public static abstract class OnFinishListenerRunInActivity extends OnFinishListener {
		private final Activity activity;

		public OnFinishListenerRunInActivity(Activity activity) {
			this.activity = activity;
		}

		@Override
		void deliver(final Runnable delivery) {
			if (activity == null) {
				super.deliver(delivery);
				return;
			}
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!activity.isFinishing()) {
						delivery.run();
					}
				}
			});
		}
	}

	public interface OnFailureListener {
		void onFailure(Exception e);
	}

	/**
	 * GET with params appended as name=value (null values left out). The answer goes to
	 * finishListener; a failure goes to failureListener, or without one finishListener gets "".
	 */
	public void httpGetString(String url, Map<String, String> params, final OnFinishListener finishListener,
			final OnFailureListener failureListener) {
		final String fullUrl = appendQuery(url, params);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Runnable delivery;
				try {
					final String body = request(fullUrl, "GET", null);
					delivery = new Runnable() {
						@Override
						public void run() {
							if (finishListener != null) {
								finishListener.onFinish(body);
							}
						}
					};
				} catch (final Exception e) {
					delivery = new Runnable() {
						@Override
						public void run() {
							if (failureListener != null) {
								failureListener.onFailure(e);
							} else if (finishListener != null) {
								finishListener.onFinish("");
							}
						}
					};
				}
				if (finishListener != null) {
					finishListener.deliver(delivery);
				} else {
					mainHandler.post(delivery);
				}
			}
		});
	}

	/**
	 * Blocking form POST; call it off the main thread. Throws on a network error or a non-2xx
	 * status.
	 */
	public String syncPostString(String url, Map<String, String> map) throws Exception {
		return request(url, "POST", joinParams(map));
	}

	static String appendQuery(String url, Map<String, String> params) {
		String query = joinParams(params);
		if (query.length() == 0) {
			return url;
		}
		return url + (url.contains("?") ? "&" : "?") + query;
	}

	private static String joinParams(Map<String, String> params) {
		StringBuilder builder = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (entry.getValue() == null) {
					continue;
				}
				if (builder.length() > 0) {
					builder.append('&');
				}
				builder.append(entry.getKey()).append('=').append(entry.getValue());
			}
		}
		return builder.toString();
	}

	/** Percent-encodes spaces and non-ASCII characters as UTF-8, as Android's HTTP stack does; %xx stays. */
	private static String encodeUrl(String url) throws IOException {
		Matcher matcher = NON_ASCII.matcher(url.replace(" ", "%20"));
		StringBuffer encoded = new StringBuffer();
		while (matcher.find()) {
			matcher.appendReplacement(encoded, URLEncoder.encode(matcher.group(), "UTF-8"));
		}
		return matcher.appendTail(encoded).toString();
	}

	private static String request(String url, String method, String formBody) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(encodeUrl(url)).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestMethod(method);
			if (formBody != null) {
				byte[] bytes = formBody.getBytes("UTF-8");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				connection.setFixedLengthStreamingMode(bytes.length);
				OutputStream out = connection.getOutputStream();
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
			}
			int status = connection.getResponseCode();
			if (status < 200 || status >= 300) {
				throw new IOException("HTTP " + status + " from " + url);
			}
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] chunk = new byte[8192];
				int n;
				while ((n = in.read(chunk)) != -1) {
					buffer.write(chunk, 0, n);
				}
				return buffer.toString("UTF-8");
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
