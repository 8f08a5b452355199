// Stand-in for the Google Analytics SDK's hit builders, which are not served: each builds the hit's
// parameters as a map (Measurement Protocol names) for Tracker.send.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Each builder turns its hit into a parameter map. This stub sets only the hit type and a few
 * fields, unlike the Google Analytics SDK, which adds event values and custom dimensions.
 */
public class HitBuilders {

	static class HitBuilder {
		final Map<String, String> params = new HashMap<String, String>();

		HitBuilder(String type) {
			params.put("&t", type);
		}

		void set(String name, String value) {
			if (value == null) {
				params.remove(name);
			} else {
				params.put(name, value);
			}
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(params);
		}
	}

	public static class ScreenViewBuilder extends HitBuilder {
		public ScreenViewBuilder() {
			super("screenview");
		}
	}

	public static class EventBuilder extends HitBuilder {
		public EventBuilder() {
			super("event");
		}

		public EventBuilder(String category, String action) {
			this();
			setCategory(category);
			setAction(action);
		}

		public EventBuilder setCategory(String category) {
			set("&ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			set("&ea", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			set("&el", label);
			return this;
		}
	}

	public static class ExceptionBuilder extends HitBuilder {
		public ExceptionBuilder() {
			super("exception");
		}

		public ExceptionBuilder setDescription(String description) {
			set("&exd", description);
			return this;
		}

		public ExceptionBuilder setFatal(boolean fatal) {
			set("&exf", fatal ? "1" : "0");
			return this;
		}
	}
}
