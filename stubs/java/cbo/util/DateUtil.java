// Stand-in for the cbo.util date helper, which is not served: formats and parses dates with
// SimpleDateFormat patterns (ASCII digits, default time zone).
package cbo.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	/** The date in the given pattern, or null for a null date. */
	public static String dateToString(String format, Date date) {
		if (date == null) {
			return null;
		}
		return new SimpleDateFormat(format, Locale.US).format(date);
	}

	/** The date the text gives in the given pattern, or null when it is null or does not parse. */
	public static Date stringToDate(String format, String text) {
		if (text == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(format, Locale.US).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}
}
