package com.solnevan.android.others.apache_http;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NameValuePairListConverter {

	/**
	 * The pairs as a map in list order; a later pair with the same name replaces an earlier one.
	 */
	public static Map<String, String> toMap(List<NameValuePair> list) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (list != null) {
			for (NameValuePair pair : list) {
				map.put(pair.getName(), pair.getValue());
			}
		}
		return map;
	}
}
