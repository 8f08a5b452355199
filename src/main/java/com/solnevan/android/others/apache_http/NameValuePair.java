package com.solnevan.android.others.apache_http;

/**
 * A name and value pair, as a request parameter.
 */
public interface NameValuePair {
	String getName();

	String getValue();
}
