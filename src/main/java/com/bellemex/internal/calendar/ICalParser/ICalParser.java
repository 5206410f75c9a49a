package com.bellemex.internal.calendar.ICalParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regex-based parser over raw iCalendar text; each component type maps to an alternation of
 * property names it accepts.
 */
public class ICalParser {
	
	private HashMap<String, String> propertiesList;
	/**
	 * The ianaprops alternative matches any word-led name, so every component list in effect
	 * accepts any property.
	 */
	private String xprops = "x-[^:;]+",
			ianaprops = "[\\w]+[^:;]+";
	
	public ICalParser() {
		createPropertiesList();
	}
	
	private void createPropertiesList() {
		propertiesList = new HashMap<String, String>();
		propertiesList.put("event", "dtstamp|uid|dtstart|class|created|description|geo|last-mod|location|organizer|priority|seq|status|summary|transp|url|recurid|rrule|dtend|duration|attach|attendee|categories|comment|contact|exdate|rstatus|related|resources|rdate|" + xprops + "|" + ianaprops);
		propertiesList.put("freebusy", "dtstamp|uid|contact|dtstart|dtend|organizer|url|attendee|comment|freebusy|rstatus|" + xprops + "|" + ianaprops);
		propertiesList.put("journal",  "dtstamp|uid|class|created|dtstart|last-mod|organizer|recurid|seq|status|summary|url|rrule|attach|attendee|categories|comment|contact|description|exdate|related|rdate|rstatus|" + xprops + "|" + ianaprops);
		propertiesList.put("todo", "dtstamp|uid|class|completed|created|description|dtstart|geo|last-mod|location|organizer|percent|priority|recurid|seq|status|summary|url|rrule|due|duration|attach|attendee|categories|comment|contact|exdate|rstatus|related|resources|rdate|" + xprops + "|" + ianaprops);
		propertiesList.put("alarm", "trigger|action|description|" + xprops + "|" + ianaprops);
	}
	
	
	/**
	 * This is the <strong>entry point</strong> of the parser.
	 * Parses the iCal content and returns an ICal object with the data
	 * of the last calendar found.
	 * 
	 * @param icsString the ics content
	 * @return The ICal data as an ICal object
	 * @throws ICalParseException if no calendar is found
	 */
	public ICal parseICal(String icsString) throws ICalParseException {
		ICal iCal = null;
		
		// The lazy +? stops each calendar at its first END:VCALENDAR; CASE_INSENSITIVE comes from
		// match().
		ArrayList<String> cals = match(icsString, "BEGIN:VCALENDAR\\r?\\n(.*\\r?\\n)+?END:VCALENDAR", 0);

		if (cals == null || cals.isEmpty())
			throw new ICalParseException();
			
		// A new ICal is created per calendar and overwritten each pass, so only the last calendar
		// is returned.
		for (String cal : cals) {
			iCal = new ICal();

			iCal.setVersion(getValue("VERSION", cal));
			iCal.setProdid(getValue("PRODID", cal));
			cal = cal.replaceAll("BEGIN:VCALENDAR\\r?\\n", "");
			
			// The backreference \1 pairs each BEGIN:Vxxx with its own END line, so nested VALARM
			// blocks stay inside their parent match.
			ArrayList<String> matchList = match(cal, "BEGIN:(V.*?)\\r?\\n(.*\\r?\\n)+?END:\\1", 0);
			for (String match : matchList) {
				String name = parseName(match);
				
				Map<String, List<ICalProperty>> componentMap = parseComponent(name, match);
				// Alarms are searched in the whole component text and are always a list, possibly
				// empty, never null.
				List<ICalAlarm> alarms = getAlarms(match);
				if (componentMap != null)
					iCal.add(name, componentMap, alarms);
			}
		}
		return iCal;
	}

	private List<ICalAlarm> getAlarms(String match) {
		ArrayList<String> matchedAlarms = match(match, "BEGIN:VALARM\\r?\\n(.*\\r?\\n)+?END:VALARM", 0);
		
		List<ICalAlarm> alarms = new ArrayList<ICalAlarm>();
		for (String matchedAlarm : matchedAlarms) {
			ICalAlarm theAlarm = new ICalAlarm();
			ArrayList<String> props = match(matchedAlarm, propertiesList.get("alarm") + "(:;).*", 0);
			for (String s : props ) {
				String nom = s.replaceAll("(:;).*$/", "");
				// The alarm value is looked up in the alarm block itself, so each alarm takes its
				// own property values.
				theAlarm.add(nom.toLowerCase(), getValue(nom, matchedAlarm));
			}
			alarms.add(theAlarm);
		}
		return alarms;
	}

	private Map<String, List<ICalProperty>> parseComponent(String name, String vComponent) {
		// Unfolds continuation lines: a line break followed by whitespace joins the next line to
		// the previous one.
		vComponent = vComponent.replaceAll("\\r?\\n[\\s]+", "");
		vComponent = vComponent.replaceAll("(^BEGIN|^END):.*", "");
		
		ArrayList<String> props = match(vComponent, propertiesList.get(name.toLowerCase()) + "(:;).*", 0);
		
		// Null is returned when no property matched, and the caller then skips the component.
		Map<String, List<ICalProperty>> components = null;
		if (props != null && !props.isEmpty()) {
			components = new HashMap<String, List<ICalProperty>>();
			for (String s : props) {
				String nom = s.replaceAll("(:;).*$/", "");
				List<ICalProperty> propList = components.get(nom.toLowerCase());
				if (propList == null) {
					propList = new ArrayList<ICalProperty>();
					components.put(nom.toLowerCase(), new ArrayList<ICalProperty>());
				}
				propList.add(getValue(nom, vComponent));
				components.put(nom.toLowerCase(), propList);
			}
		}
		return components;
	}

	/**
	 * Returns the component name without the leading V, for example EVENT from BEGIN:VEVENT.
	 */
	private String parseName(String vComponent) {
		Matcher m = mmatch(vComponent, "(?i)BEGIN:V([^\\s]+)");
		return m.group(1);
	}
	
	
	/**
	 * Returns the property with the given name found in the given content,
	 * together with its parameters.
	 * If the property is not found it will provide a null value
	 * 
	 * @param propertyName the name of the property to look for
	 * @param line The content to search in
	 * @return the property corresponding to the name, or null
	 */
	public ICalProperty getValue(String propertyName, String line) {
		ICalProperty property = null;
		line = line.trim();
		// Group 2 captures the ;key=value parameters and group 3 the value to end of line;
		// propertyName is matched literally, so metacharacters in it have no effect.
		String regex = "(" + Pattern.quote(propertyName) + ")((?:;[^=]*=[^;:\n]*)*):([^\n\r]*)";
		Pattern reg = Pattern.compile(regex);
		Matcher matcher = reg.matcher(line);
		boolean matches = matcher.find();
		
		if (matches) {
			String value = matcher.group(3);
			Map<String, String> tab_params = new HashMap<String, String>();
			
			String secondGroup = matcher.group(2);
			if (secondGroup.length() > 0) {
				String[] params = secondGroup.substring(1).split(";");
				for (String s: params) {
					// A parameter without "=" is stored with itself as both key and value.
					String[] pairs = s.split("=");
					if (pairs.length > 1)
						tab_params.put(pairs[0], pairs[1]);
					else
						tab_params.put(pairs[0], pairs[0]);
				}
			}
			
			property = new ICalProperty(propertyName, value, tab_params);
		}
		
		return property;
	}

	
	/**
	 * Match the string 'inputString' with the regular expression 'pattern'. Group is the
	 * group that will be used to be provided in the resulting list of String.
	 * This method will iterate all the possible matches and return an ArrayList.
	 * Empty if no matches.
	 * 
	 * @param inputString The string to search in
	 * @param pattern The regular expression to match
	 * @param groupNumber Group number to give back in the list
	 * @return the ArrayList<String> with all the matches
	 */
	public ArrayList<String> match(String inputString, String pattern, int groupNumber) {
		ArrayList<String> result = new ArrayList<String>();
		
		// MULTILINE lets ^ and $ match at each line and CASE_INSENSITIVE accepts lower-case
		// keywords in every caller of this method.
		Pattern p = Pattern.compile(pattern, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(inputString);
		
		while (m.find())
			result.add(m.group(groupNumber));
		
		return result;
	}
	
	
	/**
	 * Match the string 'inputString' with the regular expression 'pattern'. Return the
	 * <code>java.util.regex.Matcher</code>, or null if there is no match.
	 * 
	 * @param inputString
	 * @param pattern
	 * @return
	 */
	public Matcher mmatch(String inputString, String pattern) {
		// Unlike match(), this pattern is case-sensitive.
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(inputString);
		if (!m.find())
			m = null;
		return m;
	}
	
}
