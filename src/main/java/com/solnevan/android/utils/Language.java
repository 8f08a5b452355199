package com.solnevan.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The language the user picked, kept in the default preferences as a language code ("en", "zh").
 */
public class Language {
	private static final String K_LANGUAGE = "pref_language";

	/**
	 * The saved language, or the system's when none was chosen.
	 */
	public static Locale getDefaultLanguage(Context context) {
		String language = GetLanguageString(context);
		return TextUtils.isEmpty(language) ? Locale.getDefault() : new Locale(language);
	}

	/**
	 * The saved language code, or "" when no language was ever chosen.
	 */
	public static String GetLanguageString(Context context) {
		return getPreferences(context).getString(K_LANGUAGE, "");
	}

	/**
	 * Saves the language and applies it to the context's resources and the application's, so
	 * later getString calls on either resolve in it.
	 */
	public static void switchLanguage(Context context, Locale locale) {
		getPreferences(context).edit().putString(K_LANGUAGE, locale.getLanguage()).commit();
		Locale.setDefault(locale);
		applyLocale(context.getResources(), locale);
		Context application = context.getApplicationContext();
		if (application != null && application.getResources() != context.getResources()) {
			applyLocale(application.getResources(), locale);
		}
	}

	@SuppressWarnings("deprecation")
	private static void applyLocale(Resources resources, Locale locale) {
		Configuration configuration = new Configuration(resources.getConfiguration());
		configuration.setLocale(locale);
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}

	private static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
