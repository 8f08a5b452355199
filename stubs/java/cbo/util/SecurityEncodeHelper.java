// Stand-in for the cbo.util request encoder, which is not served: a reversible URL-safe encoding
// (Base64 URL-safe alphabet, no padding, of the UTF-8 bytes) that the job-board server stand-in decodes.
package cbo.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class SecurityEncodeHelper {

	/** The encoded text, or null for null. */
	public static String EncodeString(String text) {
		if (text == null) {
			return null;
		}
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8),
				Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}
}
