package com.solnevan.android.managers;

import android.content.SharedPreferences;

import com.solnevan.android.policy.SharePreferencePolicy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Picks banners so each one of a section is seen before any repeats. The ids viewed per section
 * are kept in the preferences across runs.
 */
public class AdManager {
	private static final String K_VIEWED_PREFIX = "pref_viewed_banners_";
	private static final String ID = "Id";
	private static AdManager instance;

	private final Random random = new Random();

	public static synchronized AdManager getInstance() {
		if (instance == null) {
			instance = new AdManager();
		}
		return instance;
	}

	/**
	 * A random banner whose Id is not yet viewed in this section. When all are viewed, the
	 * section's record is cleared and every banner is a candidate again. Null for no banners.
	 */
	public synchronized Map<String, Object> randomViewedBanner(List<Map<String, Object>> banners, String section) {
		if (banners == null || banners.isEmpty()) {
			return null;
		}
		Set<String> viewed = getViewed(section);
		List<Map<String, Object>> candidates = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> banner : banners) {
			Object id = banner.get(ID);
			if (id == null || !viewed.contains(id.toString())) {
				candidates.add(banner);
			}
		}
		if (candidates.isEmpty()) {
			getPreferences().edit().remove(K_VIEWED_PREFIX + section).commit();
			candidates = banners;
		}
		return candidates.get(random.nextInt(candidates.size()));
	}

	public synchronized void setBannerViewed(String id, String section) {
		Set<String> viewed = new HashSet<String>(getViewed(section));
		if (viewed.add(id)) {
			getPreferences().edit().putStringSet(K_VIEWED_PREFIX + section, viewed).commit();
		}
	}

	private Set<String> getViewed(String section) {
		Set<String> viewed = getPreferences().getStringSet(K_VIEWED_PREFIX + section, null);
		return viewed == null ? new HashSet<String>() : viewed;
	}

	private SharedPreferences getPreferences() {
		return SharePreferencePolicy.getDefaultSharedPreferences();
	}
}
