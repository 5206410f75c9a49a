package com.bellemex.internal.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the W3C (ISO 8601) dates of MRAID calendar events, e.g. "2013-12-21T10:00-05:00". Seconds,
 * fractions and the zone may be left out, and so may the whole time; a date without a zone is
 * local time.
 */
public final class DateParser {

    /**
     * Groups: 1 to 3 are the date, 4 and 5 the hour and minute, 6 the seconds, 7 the fraction and
     * 8 the zone. The zone may follow spaces and its colon is optional, e.g. +0530 or +05.
     */
    private static final Pattern W3C_DATE = Pattern
            .compile("(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?");

    private DateParser() {
    }

    /**
     * @return the date, or null if the text is not such a date or names a day or time that does
     *         not exist.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = W3C_DATE.matcher(text.trim());
        if (!m.matches()) {
            return null;
        }

        Calendar calendar = Calendar.getInstance(getTimeZone(m.group(8)));
        // Non-lenient, so 2013-02-30 or hour 25 fails in getTime instead of rolling over.
        calendar.setLenient(false);
        // Clears the current time, so fields missing from the text are zero: "2013-12-21" is
        // midnight.
        calendar.clear();
        // Calendar months start at 0, so 12 in the text is set as 11.
        calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)));
        if (m.group(4) != null) {
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(4)));
            calendar.set(Calendar.MINUTE, Integer.parseInt(m.group(5)));
        }
        if (m.group(6) != null) {
            calendar.set(Calendar.SECOND, Integer.parseInt(m.group(6)));
        }
        // Padded to three digits: .5 is 500 ms and .12 is 120 ms.
        if (m.group(7) != null) {
            // only the milliseconds of a longer fraction count
            calendar.set(Calendar.MILLISECOND, Integer.parseInt((m.group(7) + "00").substring(0, 3)));
        }

        try {
            // A non-lenient calendar reports invalid fields only here.
            return calendar.getTime();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static TimeZone getTimeZone(String zone) {
        if (zone == null) {
            return TimeZone.getDefault();
        }
        if (zone.equals("Z")) {
            return TimeZone.getTimeZone("UTC");
        }
        String digits = zone.replace(":", "");
        // +05, +0530 and +05:30 become GMT+05:00, GMT+05:30 and GMT+05:30.
        String minutes = digits.length() > 3 ? digits.substring(3) : "00";
        return TimeZone.getTimeZone("GMT" + digits.substring(0, 3) + ":" + minutes);
    }
}
