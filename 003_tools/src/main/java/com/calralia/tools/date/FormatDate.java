package com.calralia.tools.date;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Locale;

/**
 * Formats dates of the database for the language and country of a user.
 */
public class FormatDate {

	private Locale locale;

	/**
	 * @param language e.g. "de"
	 * @param country e.g. "DE"
	 */
	public FormatDate(String language, String country) {
		// The locale is fixed for the life of this object.
		locale = new Locale(language, country);
	}

	/**
	 * @param withTime true to add the time of day
	 * @return the date (and time) in the medium format of the locale, "" for null
	 */
	public String formatDateFromPostgres(Timestamp date, boolean withTime) {
		if (date == null)
			return "";
		DateFormat df;
		// Each call makes its own DateFormat, so calls share no formatter state. With time, the
		// date is MEDIUM and the time SHORT, which leaves out the seconds.
		if (withTime)
			df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale);
		else
			df = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
		return df.format(date);
	}
}
