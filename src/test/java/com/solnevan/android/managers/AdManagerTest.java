/*
 * Checks that randomViewedBanner picks only banners not marked viewed in the given section. Once
 * all of a section's banners are viewed, the next pick starts over and clears that section's
 * record. Banners here carry only an "Id".
 */
package com.solnevan.android.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.solnevan.android.TestSupport;

import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
	@Before
	public void setUp() {
		TestSupport.setUp();
	}

	private final List<Map<String, Object>> banners = new ArrayList<>();

	private void assertPicks(String id, String section, boolean equal) {
		// 30 tries, because the pick is random and a single draw could pass by chance.
		for (int i = 0; i < 30; i++) {
			// a new instance over the same preferences, as in the next run
			Object picked = new AdManager().randomViewedBanner(banners, section).get("Id");
			if (equal) assertEquals(id, picked); else assertNotEquals(id, picked);
		}
	}

	@Test
	public void picksOnlyUnviewedOfTheSectionUntilAllWereViewed() {
		for (String id : new String[] { "1", "2", "3" }) {
			banners.add(Collections.<String, Object>singletonMap("Id", id));
		}
		AdManager m = AdManager.getInstance();
		m.setBannerViewed("1", "A");
		m.setBannerViewed("2", "A");
		m.setBannerViewed("3", "B");
		// In A, banners 1 and 2 are viewed, so 3 is always picked; in B, 3 is viewed, so it is
		// never picked.
		assertPicks("3", "A", true);
		assertPicks("3", "B", false);
		m.setBannerViewed("3", "A");
		// all viewed: the pick starts over and clears the record
		m.randomViewedBanner(banners, "A");
		m.setBannerViewed("1", "A");
		m.setBannerViewed("2", "A");
		// After the reset only 1 and 2 are marked again, so 3 is once more the only pick.
		assertPicks("3", "A", true);
	}
}
