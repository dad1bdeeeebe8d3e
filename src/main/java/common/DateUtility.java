package common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateUtility {
	private static final Logger logger = LoggerFactory.getLogger(DateUtility.class);

	/**
	 * Returns the current time in the given SimpleDateFormat pattern.
	 */
	public static String getDate(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/**
	 * Reads a date written as yyyyMMddHHmm, e.g. "202612171530". A text that does not parse is
	 * logged and gives null.
	 */
	public static Date parseDate(String date) {
		try {
			return new SimpleDateFormat("yyyyMMddHHmm").parse(date);
		}
		catch (ParseException e) {
			logger.error("parse date failed: " + date);
		}
		return null;
	}
}
