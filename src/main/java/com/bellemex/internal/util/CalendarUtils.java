package com.bellemex.internal.util;

import android.text.TextUtils;

import com.bellemex.internal.calendar.ICalParser.ICalEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds calendar events and their recurrence rules from what ads send: MRAID createCalendarEvent
 * parameters and ICS files.
 */
public final class CalendarUtils {

    private static final String RRULE_PREFIX = "RRULE:";
    /**
     * The index is the W3C day number: 0 is Sunday, matching the repeat rule's daysInWeek.
     */
    private static final String[] WEEK_DAYS = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };

    /**
     * Status of a stored event, with the value of the platform's Events.STATUS column.
     */
    public enum EventStatus {
        /**
         * The platform value is stored with each constant, so reordering the constants does not
         * change it.
         */
        TENTATIVE(0),
        CONFIRMED(1),
        CANCELED(2);

        private final int status;

        EventStatus(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }

    /**
     * Whether an event blocks its time (OPAQUE) or not (TRANSPARENT).
     */
    public enum EventTransparency {
        OPAQUE,
        TRANSPARENT
    }

    private CalendarUtils() {
    }

    /**
     * Builds an event from the parameters of an MRAID createCalendarEvent call.
     */
    public static ICalEvent buildCalendarEvent(JSONObject calendarEvent) {
        return new ICalEvent(calendarEvent);
    }

    /**
     * Turns a recurrence into RRULE text without the "RRULE:" prefix, as the platform's
     * Events.RRULE column takes it. The recurrence is either RRULE text already (from an ICS file,
     * with or without the prefix) or the JSON of a W3C calendar repeat rule (from MRAID), e.g.
     * {"frequency":"weekly","interval":2,"daysInWeek":[1,3]} gives FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE.
     * 
     * @return the rule, or null when the recurrence is blank or its JSON has no frequency.
     */
    public static String createEventRRule(String recurrence) {
        if (StringUtils.isBlank(recurrence)) {
            return null;
        }
        String rule = recurrence.trim();
        // RRULE text does not start with a brace, so a brace tells the JSON repeat rule apart.
        if (rule.startsWith("{")) {
            try {
                return createRRuleFromRepeatRule(new JSONObject(rule));
            } catch (JSONException e) {
                return null;
            }
        }
        // The prefix match ignores case, and Locale.ENGLISH keeps it independent of the device
        // language. For example, "rrule:FREQ=DAILY" gives "FREQ=DAILY".
        if (rule.toUpperCase(Locale.ENGLISH).startsWith(RRULE_PREFIX)) {
            rule = rule.substring(RRULE_PREFIX.length());
        }
        // A bare "RRULE:" gives null.
        return StringUtils.isBlank(rule) ? null : rule;
    }

    private static String createRRuleFromRepeatRule(JSONObject repeatRule) throws JSONException {
        String frequency = repeatRule.optString("frequency");
        if (StringUtils.isBlank(frequency)) {
            return null;
        }
        // The frequency is upper-cased but not checked: "weekly" gives WEEKLY.
        StringBuilder rule = new StringBuilder("FREQ=").append(frequency.trim().toUpperCase(Locale.ENGLISH));

        int interval = repeatRule.optInt("interval", 1);
        // 1 is the RRULE default, so it is left out; 0 and negative intervals are left out too.
        if (interval > 1) {
            rule.append(";INTERVAL=").append(interval);
        }

        // A missing or unreadable expiry adds no UNTIL, so the event repeats without end.
        Date expires = DateParser.parse(repeatRule.optString("expires", null));
        if (expires != null) {
            // A new format each call, in UTC. For example, an expiry of 2013-12-21T10:00-05:00
            // gives UNTIL=20131221T150000Z.
            SimpleDateFormat utcFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ENGLISH);
            utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            rule.append(";UNTIL=").append(utcFormat.format(expires));
        }

        // Days of the week are 0 (Sunday) to 6; with weeks of the month they become e.g. 2MO for
        // the second Monday.
        List<String> days = new ArrayList<String>();
        JSONArray daysInWeek = repeatRule.optJSONArray("daysInWeek");
        JSONArray weeksInMonth = repeatRule.optJSONArray("weeksInMonth");
        for (int d = 0; daysInWeek != null && d < daysInWeek.length(); d++) {
            String day = WEEK_DAYS[daysInWeek.getInt(d)];
            // With weeks of the month, every day is paired with every week: days [1,3] and weeks
            // [1,-1] give 1MO,-1MO,1WE,-1WE.
            if (weeksInMonth == null || weeksInMonth.length() == 0) {
                days.add(day);
            } else {
                for (int w = 0; w < weeksInMonth.length(); w++) {
                    days.add(weeksInMonth.getInt(w) + day);
                }
            }
        }
        // Each list is left out when empty, so a rule with only a frequency stays e.g. FREQ=DAILY.
        appendList(rule, "BYDAY", days);
        appendList(rule, "BYMONTHDAY", toList(repeatRule.optJSONArray("daysInMonth")));
        appendList(rule, "BYYEARDAY", toList(repeatRule.optJSONArray("daysInYear")));
        appendList(rule, "BYMONTH", toList(repeatRule.optJSONArray("monthsInYear")));

        return rule.toString();
    }

    private static List<String> toList(JSONArray values) throws JSONException {
        List<String> list = new ArrayList<String>();
        for (int i = 0; values != null && i < values.length(); i++) {
            // getInt also takes numeric strings and truncates decimals, so "5" and 5.7 both give
            // 5.
            list.add(String.valueOf(values.getInt(i)));
        }
        return list;
    }

    private static void appendList(StringBuilder rule, String name, List<String> values) {
        if (!values.isEmpty()) {
            rule.append(';').append(name).append('=').append(TextUtils.join(",", values));
        }
    }
}
